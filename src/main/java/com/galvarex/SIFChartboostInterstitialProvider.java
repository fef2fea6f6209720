/*
 * Connects the Chartboost interstitial SDK to native code identified by the long handle thiz.
 * Initialise starts the SDK on the UI thread with this object as its delegate. It also subscribes
 * six activity lifecycle events, each forwarded to the matching Chartboost call; Destroy zeroes
 * the handle and removes the same six subscriptions. PreloadInterstitial caches the "Default"
 * location. Delegate callbacks for caching, load failure, display, click and close are relayed to
 * native functions on the render thread, reading thiz at run time.
 */
package com.galvarex;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;

public class SIFChartboostInterstitialProvider extends ChartboostDelegate
{
	private long thiz;
	private MabActivity activity;
	private String appID;
	private String appSignature;
	private boolean showing = false; 
	private boolean testing = false;
	
	public SIFChartboostInterstitialProvider(long thiz)
	{
		this.thiz = thiz;
		this.activity = MabActivity.getInstance();		
	}
	
	public void Destroy()
	{
		thiz = 0;
		
		activity.OnStart.remove(this, "onStart");
		activity.OnStop.remove(this, "onStop");
		activity.OnPause.remove(this, "onPause");
		activity.OnResume.remove(this, "onResume");
		activity.OnDestroy.remove(this, "onDestroy");
		activity.OnBackPressed.remove(this, "onBackPressed");
	}
	
	public void Initialise(final String app_id, final String app_sig, final boolean test_mode)
	{
		// The runnable reads these fields rather than the parameters, so it uses whatever values
		// the fields hold when it executes.
		appID = app_id;
		appSignature = app_sig;
		testing = test_mode;
		
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					MabLog.msg("SIFChartboostInterstitialProvider.java - appID="+appID);
					Chartboost.startWithAppId(activity, appID, appSignature);
					Chartboost.setDelegate(SIFChartboostInterstitialProvider.this);
					if( testing )
					{
						Chartboost.setLoggingLevel(CBLogging.Level.ALL);
					}
					// Create and start are replayed once here, because the OnStart subscription
					// added below only catches later starts.
					Chartboost.onCreate(activity);
					Chartboost.onStart(activity);
				}
				catch (RuntimeException e)
				{
					MabLog.msg("SIFChartboost.java - Initialise, Exception thrown: "+e.getLocalizedMessage());
				}
			}
		});
		
		// Each pair names a handler method on this object. Destroy removes exactly these six
		// pairs, so adding a seventh here needs a matching removal there.
		activity.OnStart.add(this, "onStart");
		activity.OnStop.add(this, "onStop");
		activity.OnPause.add(this, "onPause");
		activity.OnResume.add(this, "onResume");
		activity.OnDestroy.add(this, "onDestroy");
		activity.OnBackPressed.add(this, "onBackPressed");
			
	}
	

	public void PreloadInterstitial() {
		MabLog.msg("SIFChartboostInterstitialProvider.PreloadInterstitial");
		// call this to preload chartboost background interstitial
		activity.runOnUiThread(new Runnable() { public void run() {
			MabLog.msg("SIFChartboostInterstitialProvider.PreloadInterstitial - call to chartboost");
			// Caches the "Default" location. didCacheInterstitial tells native code when caching
			// finishes.
			Chartboost.cacheInterstitial("Default");
		}});		
	}
	
	public void StartSession() 
	{
		MabLog.msg("SIFChartboostInterstitialProvider.java - StartSession");
	}
	
	public void onBackPressed(MabEventMessage<Void> msg)
	{
		MabLog.msg("SIFChartboostInterstitialProvider.java - onBackPressed");
		// The message is absorbed only when Chartboost reports that it consumed the back press;
		// otherwise it passes on.
		if(Chartboost.onBackPressed()) msg.absorbMessage();
	}
	
	public void onDestroy()
	{
		MabLog.msg("SIFChartboostInterstitialProvider.java - onDestroy");
		Chartboost.onDestroy(activity);		
	}
	
	public void onPause()
	{
		MabLog.msg("SIFChartboostInterstitialProvider.java - onPause");
		Chartboost.onPause(activity);		
	}
	
	public void onResume()
	{
		MabLog.msg("SIFChartboostInterstitialProvider.java - onResume");
		Chartboost.onResume(activity);
	}
	
	public void onStart()
	{
		MabLog.msg("SIFChartboostInterstitialProvider.java - onStart");
		Chartboost.onStart(activity);
	}
	
	public void onStop()
	{
		MabLog.msg("SIFChartboostInterstitialProvider.java - onStop");
		Chartboost.onStop(activity);		
	}

	private native void nativeInterstitialCached(long thiz);
    private native void nativeInterstitialFailed(long thiz);
	private native void nativeInterstitialShown(long thiz);
	private native void nativeInterstitialClicked(long thiz);
	private native void nativeInterstitialClosed(long thiz);
	
	// ChartboostDelegate
	
	@Override
	public void didCacheInterstitial(String location)
	{
		MabLog.msg("ChartboostDelegate.didCacheInterstitial");
		// Because thiz is read on the render thread when the runnable runs, a callback arriving
		// after Destroy passes 0 to native code.
		activity.runOnRenderThread(new Runnable() { public void run() { nativeInterstitialCached(thiz); }});
	}
	
	@Override
    public boolean shouldRequestInterstitial(String location) 
	{
		MabLog.msg("ChartboostDelegate.shouldRequestInterstitial");
		// Returns true for every location, so nothing is held back at this point.
		return true;
    }

	@Override
    public boolean shouldDisplayInterstitial(String location)
	{
		MabLog.msg("ChartboostDelegate.shouldDisplayInterstitial");
		return true;
	}
	
	@Override
	public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error)
	{
        MabLog.msg("ChartboostDelegate.didFailToLoadInterstitial, error=" + error);
        // The CBError is only logged; native code gets no detail beyond the failure itself.
        activity.runOnRenderThread(new Runnable() { public void run() { nativeInterstitialFailed(thiz); }});
	}

    @Override
    public void didDismissInterstitial(String location)
    {
        // A dismissal only clears the flag. Native code learns the ad went away through
        // didCloseInterstitial or didClickInterstitial.
        MabLog.msg("ChartboostDelegate.didDismissInterstitial");
    	showing=false;
    }

    @Override
    public void didCloseInterstitial(String location)
    {
        MabLog.msg("ChartboostDelegate.didCloseInterstitial");
        activity.runOnRenderThread(new Runnable() { public void run() { nativeInterstitialClosed(thiz); }});
    	showing=false;	
    }

    @Override
	public void didClickInterstitial(String location) 
    { 
        MabLog.msg("ChartboostDelegate.didClickInterstitial");
        activity.runOnRenderThread(new Runnable() { public void run() { nativeInterstitialClicked(thiz); }});
		showing = false;
	}

    @Override
    public void didDisplayInterstitial(String location)
    {
        // No callback here uses its location argument, so every location reports through the same
        // native handle.
        MabLog.msg("ChartboostDelegate.didDisplayInterstitial");
        activity.runOnRenderThread(new Runnable() { public void run() { nativeInterstitialShown(thiz); }});
    }	
}
