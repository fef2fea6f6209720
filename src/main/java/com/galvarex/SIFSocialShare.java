/*
 * Shares either a captured screenshot or a text post through the system share chooser, and reports
 * screenshot outcomes back to native code on the render thread. sharePicture asks the activity for
 * a screenshot of the area set by setScreenhotSize. The ScreenshotTaken listener then rotates the
 * image when landscape is set, stores it in the media store and starts a chooser for a result.
 * When that chooser returns, onActivityResult signals completion; an error while saving or sharing
 * signals failure instead. sharePost sends text only and reports nothing back.
 */
package com.galvarex;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;




public class SIFSocialShare
{
	/**
	 * Native handle, passed unchanged to both native callbacks.
	 */
	private long object;
	
	private boolean landscape;
	
	
    /**
     * onActivityResult matches this code to recognise the screenshot chooser returning.
     */
    static final int SHARE_PHOTO_REQUEST = 7865;  // The request code

	/**
	 * Stays null until setScreenhotSize is called, and is passed to takeScreenshot as it is.
	 */
	private Rect rect = null;
	
	private class ScreenshotTaken implements MabRenderer.ScreenshotListener
	{
		private String share_title;
		private String title;
		private String message;
		private String url;
		
		public ScreenshotTaken(String share_title,String title, String message, String url)
		{
			this.share_title = share_title;
			this.title = title;
			this.message = message;
			this.url = url;
		}

		@Override
		public void Done(Bitmap bitmap)
		{
			if (landscape)
			{
				Matrix matrix = new Matrix();
				// Turns the image a quarter turn counter-clockwise, so a W by H capture becomes H
				// by W.
				matrix.postRotate(-90);
				
				bitmap = Bitmap.createBitmap(bitmap , 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				
			}
			
			
			
			//Save it
			try {
				
			    MabLog.msg(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getPath());
			    File DirectoryFile = new File(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getPath());

			    if(!DirectoryFile.isDirectory())
			    {
			        DirectoryFile.mkdirs();
			    }
			    
			    // insertImage returns a content URI string for the saved image, which becomes the
			    // stream extra below.
			    String path = MediaStore.Images.Media.insertImage(MabActivity.getInstance().getContentResolver(), bitmap, "screenshot", "screenshot");
				// Create the intent that will facilitate the sharing of the image
			    
			    Intent intent = new Intent(Intent.ACTION_SEND,Uri.parse(url));
			    intent.setType("image/jpeg");
			    // trim drops the joining space when message or url is empty.
			    intent.putExtra(Intent.EXTRA_TEXT, (message + " " + url).trim());
			    intent.putExtra(Intent.EXTRA_SUBJECT, title);
			    intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
			    
			    MabActivity.getInstance().startActivityForResult(Intent.createChooser(intent, share_title), SHARE_PHOTO_REQUEST);
			    
			} catch(Exception ex) {
				 // Any exception from saving the image or building the intent ends up here and is
				 // reported to native code on the render thread.
				 MabLog.msg("Failed to save screenshot");
				 ex.printStackTrace();
				 //report the screenshot error
				 
				 MabActivity.getInstance().runOnRenderThread(new Runnable()
						{
							@Override
							public void run()
							{
								OnScreenshotFailed(object);
							}
						});
			}

		
		}
		
	};
		
	public SIFSocialShare(long object)
	{
		this.object = object;
		
		this.landscape = false;
		
		
		// The cast assumes that the running activity instance is a SIFActivity.
		SIFActivity activity = (SIFActivity)SIFActivity.getInstance();
		
		if (activity != null)
			activity.setSocialShare(this);
	}
	
	public void setLandscape(boolean landscape)
	{
		this.landscape = landscape;
	}
	
	public void setScreenhotSize(int x, int y, int width, int height)
	{
		// Converts an origin and size to edges: x=10, y=20, width=100, height=50 gives left 10,
		// top 20, right 110, bottom 70.
		rect = new Rect(x, y, x + width, y + height);
	}
	
	public void sharePicture(String share_title,String title, String message, String url)
	{
		MabActivity.getInstance().takeScreenshot(rect, new ScreenshotTaken(share_title, title, message, url));
	}
	

	
	public void sharePost(String share_title,String title, String message, String url)
	{
		Intent intent = new Intent(Intent.ACTION_SEND,Uri.parse(url));
	    intent.setType("text/plain");
	    intent.putExtra(Intent.EXTRA_TEXT, (message + " " + url).trim());
	    intent.putExtra(Intent.EXTRA_SUBJECT, title);
	    MabActivity.getInstance().startActivity(Intent.createChooser(intent, share_title));
	}
	

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Completion is reported whatever resultCode holds, so a cancelled chooser also counts as
		// complete.
		if (requestCode == SHARE_PHOTO_REQUEST)
		{
			MabActivity.getInstance().runOnRenderThread(new Runnable()
			{
				@Override
				public void run()
				{
					OnScreenshotComplete(object);
				}
			});
		}
	}

	private native void OnScreenshotComplete(long object);
	
	private native void OnScreenshotFailed(long object);
}
