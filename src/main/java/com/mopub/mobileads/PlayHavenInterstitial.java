/*
 * Adapts PlayHaven placements to MoPub's custom interstitial interface. One static delegate
 * receives every placement's callbacks and routes them by placement tag to the MoPub listener
 * registered for that tag. It also turns the fullscreen activity's result into a dismissal.
 * loadInterstitial validates the extras, claims the tag for its listener and preloads content on
 * the UI thread. showInterstitial reports the ad shown and launches the fullscreen view, and
 * onInvalidate releases the tag.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.galvarex.MabActivity;
import com.playhaven.android.Placement;
import com.playhaven.android.PlacementListener;
import com.playhaven.android.PlayHavenException;
import com.playhaven.android.view.FullScreen;
import com.playhaven.android.view.PlayHavenView;

import java.util.HashMap;
import java.util.Map;

// MoPub framework interface for the PlayHaven SDK

class PlayHavenInterstitial extends CustomEventInterstitial
{
    /**
     * Non-null only after a load that registered its tag. showInterstitial and onInvalidate test
     * it to decide whether this instance owns a load.
     */
    public Placement placement;	
    private MabActivity activity;

	// show fullscreen activity request id
    public static final int PLACEMENT_REQUEST_ID = 59014;
    
    // placement_id for playhaven integration
    public static final String PLACEMENT_KEY = "placement";
    public static final String PLACEMENT_DEFAULT = "virality_slot";
    /**
     * Keeps the default until a load sets it. A showInterstitial call without a loaded placement
     * reports failure against this tag.
     */
    private String placement_id = PLACEMENT_DEFAULT;
	
    // delegate singleton so it receives the delegate callbacks for multiple placements
	private static class SingletonPlayHavenDelegate implements PlacementListener
	{
		/**
		 * Returned by getListener for unknown tags so callers need no null checks; every method
		 * does nothing.
		 */
		private static final CustomEventInterstitialListener NULL_LISTENER = new CustomEventInterstitialListener()
		{
            @Override public void onInterstitialLoaded() { }
            @Override public void onInterstitialFailed(MoPubErrorCode errorCode) { }
            @Override public void onInterstitialShown() { }
            @Override public void onInterstitialClicked() { }
            @Override public void onInterstitialDismissed() { }
            @Override public void onLeaveApplication() { }			
		};

		/**
		 * Created when the nested class is first touched, normally through getDelegate. Its
		 * constructor subscribes OnActivityResult, so MabActivity.getInstance() must be available
		 * by then.
		 */
		static SingletonPlayHavenDelegate instance = new SingletonPlayHavenDelegate();
		
		/**
		 * Holds one listener per tag; registering a tag again replaces the earlier listener.
		 */
		private Map<String, CustomEventInterstitialListener> listenerForPlacement = new HashMap<String, CustomEventInterstitialListener>();
		
		public SingletonPlayHavenDelegate()
		{
			MabActivity act = MabActivity.getInstance();
			act.OnActivityResult.add(this, "OnActivityResult");
		}
		
		public void OnActivityResult(int requestCode, int resultCode, Intent data) 
		{
	        if (requestCode == PLACEMENT_REQUEST_ID) 
	        {
	        	// The fullscreen view reports its tag in the placementTag extra. A result whose
	        	// tag has no registered listener is ignored.
	        	String name = data.getStringExtra("placementTag");
	        	if (hasPlacement(name))
	    		{
	    			getListener(name).onInterstitialDismissed();
	    		}
	        }
	    }
		
		public void contentDismissed(Placement placement, PlayHavenView.DismissType dismissType, Bundle extras) 
		{
			Log.d("MoPub", "PlayHavenInterstitial.java - contentDismissed");
			if (hasPlacement(placement.getPlacementTag()))
			{
				getListener(placement.getPlacementTag()).onInterstitialDismissed();
			}
		}

		public void contentFailed(Placement placement, PlayHavenException exception) 
		{
			Log.d("MoPub", "PlayHavenInterstitial.java - contentFailed");
			if (hasPlacement(placement.getPlacementTag()))
			{
				// Every PlayHaven failure is reported to MoPub as NETWORK_NO_FILL; the exception
				// itself is not passed on.
				getListener(placement.getPlacementTag()).onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
			}
		}

		public void contentLoaded(Placement placement) 
		{
			Log.d("MoPub", "PlayHavenInterstitial.java - contentLoaded");
			if (hasPlacement(placement.getPlacementTag()))
			{
				getListener(placement.getPlacementTag()).onInterstitialLoaded();
			}
			
		}
		
		CustomEventInterstitialListener getListener(String placement)
		{
			CustomEventInterstitialListener listener = listenerForPlacement.get(placement);
			// Example: with only "store" registered, getListener("other") returns NULL_LISTENER,
			// so the call is a no-op rather than a NullPointerException.
			return listener == null ? NULL_LISTENER : listener;
		}
		
		public boolean hasPlacement(String name)
		{
			return listenerForPlacement.containsKey(name);
		}
		
		public void registerListener(String name, CustomEventInterstitialListener listener)
		{
			listenerForPlacement.put(name, listener);
		}
		
		public void unregisterListener(String name)
		{
			listenerForPlacement.remove(name);
		}		
		
	}
	
	static SingletonPlayHavenDelegate getDelegate()
	{
		return SingletonPlayHavenDelegate.instance;
	}
	
	private void setPlacement(String p)
	{
		this.placement_id = p;
	}

	@Override
	protected void loadInterstitial(Context context,
			CustomEventInterstitialListener customEventInterstitialListener,
			Map<String, Object> localExtras, Map<String, String> serverExtras) 
	{
        // This check only vets the input. The activity used from here on is the MabActivity
        // singleton, not context.
        if (!(context instanceof Activity)) 
        {
        	customEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
        	return;
        }
        
        // keep a reference to the MabActivity
        activity = MabActivity.getInstance();
		
        // validate extras
        if (!extrasAreValid(serverExtras)) 
        {
            customEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }
        
        // configure the placement name
        this.setPlacement(serverExtras.containsKey(PLACEMENT_KEY) ? serverExtras.get(PLACEMENT_KEY) : PLACEMENT_DEFAULT);

        // fail if another listener already owns this placement
        if( getDelegate().hasPlacement(placement_id) && getDelegate().getListener(placement_id) != customEventInterstitialListener )
        {
        	customEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
        	return;
        }
        
        // register the activity listener
        getDelegate().registerListener(placement_id, customEventInterstitialListener);

        // request the placement content
    	placement = new Placement(placement_id);
    	placement.setListener(getDelegate());
    	
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run() 
            {
            	// Preload runs on the UI thread against the singleton activity. Its outcome
            	// arrives later through contentLoaded or contentFailed.
            	PlayHavenInterstitial.this.placement.preload(PlayHavenInterstitial.this.activity);
            }
        });
	}
	
    private boolean extrasAreValid(final Map<String, String> serverExtras) {
        return serverExtras.containsKey(PLACEMENT_KEY);
    }
    
    @Override
    protected void onInvalidate() 
    {
        // Frees the tag so a later load with another listener is accepted. Only a load that
        // registered the tag set placement, so a rejected one leaves the owner's listener.
        if (placement != null)
        {
            getDelegate().unregisterListener(placement_id);
        }
        placement = null;
    }

	@Override
	protected void showInterstitial()
	{
		// we have a loaded placement request
		if(placement != null)
		{
			// content was preloaded; report it shown and open the fullscreen view
	   		getDelegate().getListener(placement.getPlacementTag()).onInterstitialShown();
	        // The shown event is reported before the fullscreen activity starts, because the
	        // launch is posted to the UI thread. The activity's result returns with
	        // PLACEMENT_REQUEST_ID to OnActivityResult, which reports the dismissal.
	        activity.runOnUiThread(new Runnable()
	        {
	            @Override
	            public void run() 
	            {
    	        	Intent intent = FullScreen.createIntent(PlayHavenInterstitial.this.activity, PlayHavenInterstitial.this.placement);
    	        	MabActivity.getInstance().startActivityForResult(intent, PLACEMENT_REQUEST_ID);
	            }
	        });			
		}
		else
		{
			// The failure goes to the listener registered for placement_id, or to NULL_LISTENER
			// when none is.
			getDelegate().getListener(placement_id).onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
		}
		
	}

}
