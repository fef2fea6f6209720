/*
 * Bridges GCM registration and push delivery to a native object identified by thiz. The
 * constructor subscribes to the receiver's OnPushRecieved and to the activity's pause and resume
 * events. Pause detaches the push listener and resume reattaches it, so the receiver shows a
 * system notification while the app is paused. Register fetches a token on a background thread
 * with retries, and OnDeviceRegistration hands it to native code on the render thread. Destroy
 * zeroes the handle and removes every subscription.
 */
package com.galvarex;

import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class MabPushNotifications
{
	private String registration_id = null;
	
	private GoogleCloudMessaging gcm = null;
	private String sender_id = null;
	/**
	 * Tracks whether the push listener is attached, so pause and resume never add or remove it
	 * twice.
	 */
	private boolean event_attached = false;
	private long thiz = 0;
	
	//constructor
	public MabPushNotifications(long _thiz, String _sender_id)
	{
		sender_id = _sender_id;
		thiz = _thiz;		
		MabPushNotificationReceiver.OnPushRecieved.add(this, "OnPushRecieved");
		event_attached = true;
		MabActivity.OnPause.add(this, "OnPause");
		MabActivity.OnResume.add(this, "OnResume");

		MabLog.msg("MabPushNotifications::MabPushNotifications " + sender_id + ", event_attached: " + event_attached);
	}
	
	public void Destroy()
	{
		thiz = 0;
		MabPushNotificationReceiver.OnPushRecieved.remove(this, "OnPushRecieved");
		event_attached = false;
		MabActivity.OnPause.remove(this, "OnPause");
		MabActivity.OnResume.remove(this, "OnResume");
	}
	
	public void OnPause()
	{
		MabLog.msg("MabPushNotifications::OnPause() event_attached:" + event_attached);
		if (event_attached) 
		{
			MabPushNotificationReceiver.OnPushRecieved.remove(this, "OnPushRecieved");
			event_attached = false;
		}
	}
	
	public void OnResume()
	{	
		MabLog.msg("MabPushNotifications::OnResume() event_attached:" + event_attached);
		if (!event_attached)
		{
			MabPushNotificationReceiver.OnPushRecieved.add(this, "OnPushRecieved");
			event_attached = true;
		}
	}
	
	private void Register()
	{	
		if (sender_id != null)
		{
			// The AsyncTask is created and executed from the UI thread.
			MabActivity.getInstance().runOnUiThread(new Runnable()
			{
			   public void run() 
			   {
					AsyncTask<Void, String, String> t = new AsyncTask<Void, String, String>()
					{
						@Override
					    protected String doInBackground(Void ... params)
						{
							String newRegId = null;

							MabLog.msg("MabPushNotifications::Register sender id: " + sender_id);
							// wait doubles before each sleep, so pauses run 10, 20, 40, 80 s and
							// then stay at 120 s, for at most 50 attempts.
							long wait = 5;
							long max_wait = 50;
							long multi = 2;
							long max_wait_seconds = 120;
							
							// retry with doubling back-off, capped at max_wait_seconds
							for (long i = 0; i < max_wait; ++i)
							{

								MabLog.msg("MabPushNotifications::Register attempting to register #" + (i + 1));
								
								try
								{
									if (gcm == null)
									{
										gcm = GoogleCloudMessaging.getInstance(MabActivity.getInstance().getApplication().getApplicationContext());
									}
									
									// register blocks until GCM answers, which is why it runs in
									// doInBackground.
									newRegId = gcm.register(sender_id);
									return newRegId;
								}
								catch (Exception e)
								{
									wait *= multi;
									
									if (wait > max_wait_seconds)
									{
										wait = max_wait_seconds;
									}
									
									MabLog.msg("MabPushNotifications::Register " + e.toString() + ". Retrying in " + wait + " s");
			                		
									try
									{
										Thread.sleep(1000 * wait);
									}
									catch (Exception thread_error)
									{

									}
								}
									
							}
							
							MabLog.msg("MabPushNotifications::Register giving up");
							return newRegId;
						}

						@Override
					    protected void onPostExecute(String newRegId)
					    {
					    	// Null means every attempt failed, and native code is never told.
					    	if (newRegId != null)
					    	{
					    		OnDeviceRegistration(newRegId);
					    	}
					    }
					 };
					
					t.execute(null, null, null);
			   	}
			});
		}
	}
	
	public void OnDeviceRegistration(String pushToken)
	{
		registration_id = pushToken;
		MabLog.msg("MabPushNotifications::OnDeviceRegistration(): " + registration_id);
		MabActivity.getInstance().runOnRenderThread(new Runnable()
		{
			public void run()
			{
				// thiz is read when the runnable runs, so a call queued after Destroy passes 0.
				nativeOnDeviceRegistration(thiz, registration_id);
			}
		});
	}
	public void OnPushRecieved(  final String deep_link)
	{
		MabLog.msg("MabPushNotifications::OnPushRecieved(): " + deep_link );
		MabActivity.getInstance().runOnRenderThread(new Runnable()
		{
			public void run()
			{
				// For local notifications the deep link is empty.
				nativeOnPushRecieved(thiz, deep_link);

			}
		});
	}
	
	private native void nativeOnDeviceRegistration(long thiz, String pushToken);

	private native void nativeOnPushRecieved(long thiz, String deep_link);
}
