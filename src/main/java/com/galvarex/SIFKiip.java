/*
 * Bridges the Kiip rewards SDK to native code: onCreate attaches a KiipFragmentCompat to the
 * activity, and Initialise sets up the SDK on the main looper and hooks the activity's start and
 * stop events to open and close Kiip sessions. Session starts, session ends and saved moments can
 * each hand back a Poptart, which is kept as the single pending reward until ShowReward displays
 * it through the fragment. Reward content reported by the SDK is passed to native code on the
 * render thread together with the stored thiz value. Destroy zeroes that value and unhooks the
 * lifecycle callbacks.
 */
package com.galvarex;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.EOFException;
import java.util.LinkedList;

import me.kiip.sdk.Kiip;
import me.kiip.sdk.KiipFragmentCompat;
import me.kiip.sdk.Poptart;

public class SIFKiip implements DialogInterface.OnDismissListener, DialogInterface.OnShowListener, Kiip.OnContentListener
{
	/* START Distiller Interaction */

	private SIFKiip(long thiz) 
	{
		this.thiz = thiz;
		this.activity = MabActivity.getInstance();
		this.handler = new Handler(Looper.getMainLooper());
		// Every producer clears the list before adding, so it holds at most one Poptart: the
		// latest one offered.
		this.poptartList = new LinkedList<Poptart>();
	}

	public void Destroy()
	{
		// Zeroed first, so a reward task still queued on the render thread reads 0 when it runs
		// instead of the old value.
		thiz = 0;
		// The fragment is static, so clearing it here also makes ShowReward return false for any
		// other instance until onCreate runs again.
		kiipFragment.setOnDismissListener(null);
		kiipFragment = null;
		
		// Removes the same (object, method name) pairs that Initialise added, so activity starts
		// and stops no longer open or close sessions.
		activity.OnStart.remove(this, "onStart");
		activity.OnStop.remove(this, "onStop");
		poptartList.clear();
	}
	
	public static void onCreate(MabActivity activity, Bundle icicle)
	{
		MabLog.msg("SIFKiip.OnCreate(" + icicle + ") activity=" + activity );
		kiipFragment = null; // a fragment kept from an earlier activity is not in this one
		
		// A non-null bundle means the activity is being recreated, and the fragment manager may
		// already hold the fragment added earlier under KIIP_TAG; reusing it avoids attaching a
		// second one.
		if (icicle != null) 
		{
			// Recreate KiipFragment from bundle
			kiipFragment = (KiipFragmentCompat) activity.getSupportFragmentManager().findFragmentByTag(KIIP_TAG);
			MabLog.msg("SIFKiip Loaded KiipFragment from bundle: " + kiipFragment);
		} 
		
		// Reached on a first start, or when the restored bundle held no fragment under the tag.
		if(kiipFragment == null)
		{
			try
			{
				kiipFragment = new KiipFragmentCompat();
				// Added without a container view and under KIIP_TAG, so the lookup above can find
				// it after recreation.
				activity.getSupportFragmentManager().beginTransaction().add(kiipFragment, KIIP_TAG).commit();
				MabLog.msg("SIFKiip: New KiipFragment created");
			}
			catch(Exception e)
			{
				MabLog.msg("SIFKiip: Exception Caught! ERROR:" + e);
				e.printStackTrace();
			}
		}		
	}

	public void Initialise(final String p_appKey, final String p_secret)
	{
		MabLog.msg( "SIFKiip.Initialise(" + p_appKey + ")" );
			
		// SDK setup runs on the main looper. While Kiip.getInstance() returns null, startSession
		// and addMomentInternal skip their work.
		handler.post(new Runnable() 
		{
			public void run() 
			{
				Kiip lv_instance = Kiip.init(activity.getApplication(), p_appKey, p_secret);
				lv_instance.setOnContentListener(SIFKiip.this);
				Kiip.setInstance(lv_instance);
				// Sets a process-wide system property, so HTTP keep-alive is turned off for every
				// HttpURLConnection in the app, not just Kiip's.
				System.setProperty("http.keepAlive", "false");
				// Opens the first session as soon as setup finishes, with the retry counter at 0.
				startSession(0);
			}
		});
		
		// Registered outside the posted task, so a start event can arrive before the SDK exists;
		// startSession then does nothing.
		activity.OnStart.add(this, "onStart");
		activity.OnStop.add(this, "onStop");
	}
    
    public boolean IsRewardAvailable()
    {
    	boolean lv_returner = poptartList.size() > 0;
    	MabLog.msg("SIFKiip.IsRewardAvailable = " + lv_returner);

    	return lv_returner;
    }

    public void SaveMoment(String p_momentName)
    {
    	MabLog.msg("SIFKiip.SaveMoment( " + p_momentName + " )" );
    	// A plain moment counts as value 1 and starts at attempt 0.
    	addMomentInternal(p_momentName, 1, 0);
    }
    
    public void SaveMomentWithValue(String p_momentName, int p_value)
    {
    	MabLog.msg("SIFKiip.SaveMoment( " + p_momentName + ", " + p_value + " )" );
    	addMomentInternal(p_momentName, p_value, 0);
    }
    
    public boolean ShowReward()
    {
    	boolean lv_returner = false;

    	// Without a fragment (onCreate not yet run, or after Destroy), false is returned even when
    	// a reward is pending.
    	if(kiipFragment != null)
    	{
    		kiipFragment.setOnDismissListener(this);

    		if(IsRewardAvailable())
    		{
    			// Takes the single stored Poptart and empties the list, so a second call returns
    			// false until a session or moment delivers another.
    			final Poptart lv_poptart = poptartList.removeLast();
    			poptartList.clear();
    			MabLog.msg("SIFKiip.ShowReward poptart=" + lv_poptart);

    			activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                    	// Clears the Poptart's notification before the fragment displays it.
                    	lv_poptart.setNotification(null);
        				kiipFragment.showPoptart(lv_poptart);
                    }
                });

    			// True means the display was queued on the UI thread, not that it has appeared
    			// yet.
    			lv_returner = true;
    		}
    	}
    	
    	return lv_returner;
    }
    
    @Override
	public void onContent(Kiip p_kiip, final String p_content, final int p_quantity, String p_transactionId, String p_signature) 
	{
		MabLog.msg("SIFKiip.onContent content=" + p_content + " quantity=" + p_quantity + " transactionId=" + p_transactionId + " signature=" + p_signature);

		// Only the content name and quantity reach native code; the transaction id and signature
		// are logged and then dropped. thiz is read when the task runs, so a Destroy in between
		// sends 0.
		activity.runOnRenderThread(new Runnable()
		{
			
			public void run()
			{
				nativeKiipRewardReceived(thiz, p_content, p_quantity);
			}
		});
	}

	@Override
	public void onDismiss(DialogInterface p_dialog)
	{
		MabLog.msg("SIFKiip.onDismiss");
	}

	@Override
	public void onShow(DialogInterface p_dialog)
	{
		MabLog.msg("SIFKiip.onShow");
	}

	private native void nativeKiipRewardReceived(long thiz, String p_content, int p_quantity);
	
    public void onStart()
    {
    	MabLog.msg("SIFKiip.OnStart");
    	
    	// Every activity start reopens a session from attempt 0.
    	startSession(0);
    }
    
    public void onStop()
    {
    	MabLog.msg("SIFKiip.OnStop");
    	
    	// Before the SDK exists there is no session to end, so the stop is ignored.
    	if (Kiip.getInstance() != null)
    	{
	        Kiip.getInstance().endSession(new Kiip.Callback() {				
				
				@Override
				public void onFinished(Kiip p_kiip, Poptart p_poptart) {
					MabLog.msg("SIFKiip.endSessionCallback.onFinished");
					if(p_poptart != null)
					{
						// A Poptart offered at session end replaces any pending one.
						poptartList.clear();
						poptartList.addFirst(p_poptart);
					}
					
				}
				
				@Override
				public void onFailed(Kiip p_kiip, Exception p_exception) {
					MabLog.msg("SIFKiip.endSessionCallback.onFailed ");
					// Unlike startSession and addMomentInternal, an EOFException here is neither
					// printed nor retried.
					if(! (p_exception instanceof EOFException) )
					{
						p_exception.printStackTrace();
					}
				}

			});
    	}
    }
	
	/* END Distiller Interaction */

	/* START  Internals */
	private void addMomentInternal( final String p_momentName, final int p_value, final int p_attemptNum)
	{
		// Attempts 0, 1 and 2 go through. An EOFException on attempt 0 retries as 1, then as 2,
		// and a third EOF failure calls back in with 3 and stops here, so saveMoment is sent at
		// most three times.
		if(p_attemptNum >= 3)
		{
			MabLog.msg("SIFKiip.AddMoment failed - max attempts reached");
			return;
		}

		// With no Kiip instance yet, the moment is dropped without a log line.
		if (Kiip.getInstance() != null)
		{
	        activity.runOnUiThread(new Runnable()
	        {
	            public void run()
	            {
					Kiip.getInstance().saveMoment(p_momentName, p_value, new Kiip.Callback() {				
						@Override
						public void onFinished(Kiip p_kiip, Poptart p_poptart) {
							MabLog.msg("SIFKiip.MomentCallback.onFinished");
							if(p_poptart != null)
							{
								MabLog.msg("SIFKiip.MomentCallback.onFinished - Got Poptart!");
								// A Poptart earned by a moment replaces any pending reward.
								poptartList.clear();
								poptartList.addFirst(p_poptart);
							}
							else
							{
								MabLog.msg("SIFKiip.MomentCallback.onFinished - NO Poptart!");
							}							
						}
						
						@Override
						public void onFailed(Kiip p_kiip, Exception p_exception) {
							MabLog.msg("SIFKiip.MomentCallback.onFailed");
							if(p_exception instanceof EOFException )
							{
								// Only an EOFException is retried, and the retry passes through
								// the same guard and is posted to the UI thread again.
								addMomentInternal(p_momentName, p_value, p_attemptNum+1);
							}
							else
							{
								p_exception.printStackTrace();
							}
						}
					});
		        }
		    });
		}
	}

	private void startSession(final int p_attemptNum)
	{
		// Same three-attempt cap as addMomentInternal: attempts 0 to 2 reach the SDK, and attempt
		// 3 stops with a log line.
		if(p_attemptNum >= 3)
		{
			MabLog.msg("SIFKiip.startSession failed - max attempts reached");
			return;
		}

		if (Kiip.getInstance() != null)
		{
			// Unlike saveMoment, this call is not posted to the UI thread; it runs on whichever
			// thread called startSession.
			Kiip.getInstance().startSession(new Kiip.Callback() {				
				
				@Override
				public void onFinished(Kiip p_kiip, Poptart p_poptart) {
					MabLog.msg("SIFKiip.startSessionCallback.onFinished");
					if(p_poptart != null)
					{
						poptartList.clear();
						poptartList.addFirst(p_poptart);
					}					
				}
				
				@Override
				public void onFailed(Kiip p_kiip, Exception p_exception) {
					MabLog.msg("SIFKiip.startSessionCallback.onFailed" + p_attemptNum);
					if(p_exception instanceof EOFException )
					{
						startSession(p_attemptNum+1);
					}
					else
					{
						p_exception.printStackTrace();
					}
				}
			});
		}
	}

	/* END Internals */
	
    private long 			thiz;
    private MabActivity		activity;
    /**
     * Bound to the main looper, so Initialise's SDK setup runs on the main thread.
     */
    private Handler			handler;   
    private LinkedList<Poptart> poptartList;

    private static final String 	KIIP_TAG = "kiip_fragment_tag";
    /**
     * Static, so one fragment is shared by all instances and outlives a single onCreate call;
     * onCreate resets it for each new activity.
     */
    private static KiipFragmentCompat 	kiipFragment;
}
