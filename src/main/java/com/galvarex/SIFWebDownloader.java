/*
 * Downloads the whole body of a URL into memory on a background task, then hands the bytes, or an
 * error, to native code on the render thread. Download starts the task from the UI thread. When
 * the task ends, OnConnectionSuccess and then OnDownloadComplete fire on success, and
 * OnDownloadError fires otherwise.
 */
package com.galvarex;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class SIFWebDownloader {
	
	private long thiz = 0;
	
	SIFWebDownloader(long thiz) {
		this.thiz = thiz;
	}
	
	void Destroy() {
		// The callbacks read thiz when they run, so any callback that runs after this receives 0.
		this.thiz = 0;
	}
	
	void Download(String url_string) {
		// AsyncTask.execute is called from the UI thread.
		MabActivity.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
			    try {
					new DownloadTask().execute(new URL(url_string));
				} catch (MalformedURLException e) {
					// A malformed URL skips the network and reports an error through the same
					// render-thread path.
					new DownloadTask().onPostExecute(false);
				}
			    	
			}
		});
		
	}
	
	private class DownloadTask extends AsyncTask<URL, Void, Boolean> {
	    
	    /**
	     * The whole response body collects here, so memory use grows with the download size.
	     */
	    private ByteArrayOutputStream output = null;
	    
	    public DownloadTask() {
	    	this.output = new ByteArrayOutputStream();
	    }
		
		@Override
	    protected Boolean doInBackground(URL ... params) {
	        HttpURLConnection urlConnection = null;
	        Boolean success = false;
	        try {
	            URL url = params[0];
	            urlConnection = (HttpURLConnection) url.openConnection();
	            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
	            try {
	                byte[] buffer = new byte[1024];
	                // Reads up to 1024 bytes per pass until read returns -1. Success is set only
	                // after the stream ends, and any exception leaves it false.
	                for (int bytes = 0; (bytes = in.read(buffer)) != -1; )
	                	output.write(buffer, 0, bytes);
			        success = true;
	            }
	            finally {
	                in.close();
	            }
	        }
	        catch (Exception e) {
	        	success = false;
	        }
	        finally {
	            if (urlConnection != null)
	                urlConnection.disconnect();
	        }
	        return success;
	    }

	    @Override
	    protected void onPostExecute(final Boolean success) {
			MabActivity.getInstance().runOnRenderThread(new Runnable() {
				@Override
				public void run() {
					
					// output is set in the constructor, so the outcome rests on success.
					if (success && output != null)
					{
						OnConnectionSuccess(thiz);
						OnDownloadComplete(thiz, output.toByteArray());
					}
					else
						OnDownloadError(thiz);
				}
			});
	    }
	    
	}
	
	private static native void OnConnectionSuccess(long thiz);
	private static native void OnDownloadComplete(long thiz, byte[] data);
	private static native void OnDownloadError(long thiz);
}
