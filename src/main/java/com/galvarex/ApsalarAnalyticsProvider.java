/*
 * Forwards analytics calls to the Apsalar SDK, posting each one to the UI thread of the
 * MabActivity singleton. Init must run first: it captures the activity and the credentials, and
 * every other method dereferences mActivity, so calling one earlier throws a NullPointerException.
 * The typed event variants wrap a single named value in a JSONObject. The category argument is
 * accepted but never passed to Apsalar.
 */
package com.galvarex;

import android.os.Bundle;

import com.apsalar.sdk.Apsalar;

import org.json.JSONException;
import org.json.JSONObject;

public class ApsalarAnalyticsProvider implements AnalyticsProvider
{
	private MabActivity mActivity;
	private String mAppKey;
	private String mSecret;

	public void Init(String app_key, String secret)
	{
		mActivity = MabActivity.getInstance();
		mAppKey = app_key;
		mSecret = secret;
	}

	public void StartSession()
	{
				
		// The fields are copied into finals so the runnable uses the values held when StartSession
		// is called, even if Init runs again before the runnable executes.
		final MabActivity activity = mActivity;
		final String app_key = mAppKey;
		final String secret = mSecret;

		mActivity.runOnUiThread(new Runnable() 
		{ 
			public void run() 
			{
				Apsalar.startSession(activity, app_key, secret);
			}
		});
	}

	public void EndSession()
	{
		mActivity.runOnUiThread(new Runnable() 
		{ 
			public void run() 
			{
				Apsalar.endSession();
			}
		});
	}

	public void Event(final String event_name, final String category)
	{
		mActivity.runOnUiThread(new Runnable() 
		{ 
			public void run() 
			{
				Apsalar.event(event_name);
			}
		});
	}

	public void EventWithJSONArg(final String event_name, final JSONObject obj, final String category)
	{
		mActivity.runOnUiThread(new Runnable() 
		{ 
			public void run() 
			{
				Apsalar.event(event_name, obj);
			}
		});
	}

	public void EventWithFloatArg(final String event_name, final String arg_name, final float arg_value, final String category)
	{
		mActivity.runOnUiThread(new Runnable() 
		{ 
			public void run() 
			{
				// A JSONException from put is logged and the event is not sent at all. For
				// example, a NaN or infinite arg_value is rejected by JSONObject.
				try
				{
					JSONObject obj = new JSONObject();
					obj.put(arg_name, arg_value);
					
					Apsalar.event(event_name,obj);
				}
				catch(JSONException e)
				{
					MabLog.err("ApsalarImpl.EventWithFloatArg");
					e.printStackTrace();
				}
			}
		});
	}

	public void EventWithIntArg(final String event_name, final String arg_name, final int arg_value, final String category)
	{
		mActivity.runOnUiThread(new Runnable() 
		{ 
			public void run() 
			{
				// Same shape as the float variant: if put throws, the event is skipped after
				// logging.
				try
				{
					JSONObject obj = new JSONObject();
					obj.put(arg_name, arg_value);
					
					Apsalar.event(event_name,obj);
				}
				catch(JSONException e)
				{
					MabLog.err("ApsalarImpl.EventWithIntArg");
					e.printStackTrace();
				}
			}
		});
	}

	public void EventWithStringArg(final String event_name, final String arg_name, final String arg_value, final String category)
	{
		mActivity.runOnUiThread(new Runnable() 
		{ 
			public void run() 
			{
				try
				{
					JSONObject obj = new JSONObject();
					// Under JSONObject.put semantics, a null arg_value removes the key instead of
					// storing it, so the event goes out with an empty object.
					obj.put(arg_name, arg_value);
					
					Apsalar.event(event_name,obj);
				}
				catch(JSONException e)
				{
					MabLog.err("ApsalarImpl.EventWithStringArg");
					e.printStackTrace();
				}
			}
		});
	}
	
	public void EventWithBundle(final String event_name, Object bundle)
	{
		// The cast runs on the caller's thread, so a non-Bundle argument throws ClassCastException
		// here rather than inside the posted runnable.
		final Bundle b = (Bundle)bundle;
		
		mActivity.runOnUiThread(new Runnable() 
		{ 
			public void run() 
			{
				JSONObject obj = new JSONObject();
				try
				{
					for( String key : b.keySet() )
					{
						// Bundle values go through JSONObject.put(String, Object). A value
						// org.json cannot hold, such as a NaN Double, raises the JSONException
						// handled below.
						obj.put(key, b.get(key));
					}
				}
				catch(JSONException e)
				{
					MabLog.err("ApsalarAnalyticsProvider.EventWithBundle");
					e.printStackTrace();
				}
				
		    	// This call sits outside the try block. If put fails partway, the keys already
		    	// copied stay and the event is still sent with that partial object, whereas the
		    	// typed variants send nothing.
		    	Apsalar.event(event_name,obj);
			}
		});		
	}
	
	public void UnregisterReceiver()
	{
		mActivity.runOnUiThread(new Runnable() 
		{ 
			public void run() 
			{
				// Any exception is swallowed, so repeated or premature calls never propagate an
				// error to the caller.
				try
				{
					Apsalar.unregisterApsalarReceiver();
				}
				catch(Exception e)
				{
					// failures are ignored
				}
			}
		});
	}
}
