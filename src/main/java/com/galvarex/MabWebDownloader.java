/*
 * Downloads the body of a URL into memory on a background task and reports the outcome to the
 * native object named by thiz. Download starts the task on the UI thread. DownloadTask reads the
 * whole response, then onPostExecute posts to the render thread either OnConnectionSuccess
 * followed by OnDownloadComplete with the bytes, or OnDownloadError.
 */
package com.galvarex;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class MabWebDownloader
{

	private long thiz = 0;

	MabWebDownloader( long _thiz )
	{
		thiz = _thiz;
	}
	
	/**
	 * Callbacks read thiz when they run, so any that run after this pass 0.
	 */
	void Destroy()
	{
		thiz = 0;
	}

	void Download( final String url_string )
	{
		final MabActivity activity = MabActivity.getInstance();
		// The task is created and executed on the UI thread. A malformed URL gets the error
		// callback.
		activity.runOnUiThread( new Runnable(){
			@Override
			public void run()
			{
				try
				{
					new DownloadTask().execute( new URL(url_string) );
				}
				catch( MalformedURLException e )
				{
					// A malformed URL calls onPostExecute directly with false, which reaches the
					// error callback without a background task.
					new DownloadTask().onPostExecute( false );
				}
			}
		});
	}
	
	private class DownloadTask extends AsyncTask<URL, Void, Boolean>
	{
		private ByteArrayOutputStream output = null;
		
		public DownloadTask()
		{
			output = new ByteArrayOutputStream();
		}
		
		@Override
		protected Boolean doInBackground( URL... parameters )
		{
			Boolean ok = true;
			
			final URL url = parameters[0];
			HttpURLConnection connection = null;
			
			try
			{
				connection = (HttpURLConnection)url.openConnection();
				
				// For HTTPS the socket factory comes from the activity's HTTPS context. A plain
				// HTTP connection fails the cast and is used unchanged.
				try
				{
					final HttpsURLConnection https_connection = (HttpsURLConnection)connection;
					if( https_connection != null )
					{
						https_connection.setSSLSocketFactory( MabActivity.getInstance().getHTTPSContext().getSocketFactory() );
					}
				}
				catch( ClassCastException e )
				{
				}
				
				MabLog.msg("Downloading: " + url.toString());
				
				BufferedInputStream in = new BufferedInputStream( connection.getInputStream() );
				try
				{
					// Reads in 1024-byte chunks until read returns -1. A 2500-byte body, for
					// example, is written as 1024, 1024 and 452 bytes.
					byte[] buffer = new byte[1024];
					int bytes_received = in.read( buffer );
					while( bytes_received != -1 )
					{
						output.write( buffer, 0, bytes_received );
						bytes_received = in.read( buffer );
					}
				}
				finally
				{
					in.close();
				}
			}
			catch( Exception e )
			{
				ok = false;
			}
			finally
			{
				if( connection != null )
				{
					connection.disconnect();
				}
			}
			
			return ok;
		}
		
		@Override
		protected void onPostExecute( final Boolean success )
		{
			final MabActivity activity = MabActivity.getInstance();
			if( activity != null )
			{
				activity.runOnRenderThread( new Runnable()
				{
					@Override
					public void run()
					{
						// On success the native side gets the success call first, then the
						// complete byte array.
						if( success && output != null )
						{
							OnConnectionSuccess( thiz );
							OnDownloadComplete( thiz, output.toByteArray() );
						}
						else
						{
							OnDownloadError( thiz );
						}
					}
				});
			}
		}
	};
	
	private native void OnConnectionSuccess( long thiz );
	private native void OnDownloadComplete( long thiz, byte[] data );
	private native void OnDownloadError( long thiz );
}
