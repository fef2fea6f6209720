/*
 * Bridges the Applifier Impact video SDK to native code identified by the long handle thiz.
 * Initialise creates the SDK object on the UI thread with this object as its listener, and
 * registers OnResume so the SDK is pointed at the activity again after each resume. SDK callbacks
 * record whether campaigns are available. The open, close and unskipped-completion callbacks are
 * forwarded to native functions on the render thread. Destroy zeroes thiz, and native calls made
 * after that receive 0.
 */
package com.galvarex;

import com.applifier.impact.android.ApplifierImpact;
import com.applifier.impact.android.IApplifierImpactListener;

// This class interfaces between our native code and the high level applifier implementation

public class SIFApplifierManager implements IApplifierImpactListener
{
    private ApplifierImpact impact;
	private long thiz;
	private MabActivity activity;
	/**
	 * False until onCampaignsAvailable fires; it is reset to false by each Initialise and by a
	 * failed fetch.
	 */
	private boolean campaign_available;
	
	public SIFApplifierManager(long thiz)
	{
		this.thiz = thiz;
		this.activity = MabActivity.getInstance();		
	}
	
	public void Destroy()
	{
		thiz = 0; 		
	}
	
	public void Initialise(final String appId, final boolean testMode) 
	{
		MabLog.msg("SIFApplifierManager.Initialise(" + appId + ", " + testMode + ")");

		activity.runOnUiThread(new Runnable() { public void run() { 
		
			ApplifierImpact.setDebugMode(testMode);
			ApplifierImpact.setTestMode(testMode);
			
			campaign_available = false;
			// Passing this as the listener is what routes the SDK callbacks below back to this
			// object.
			impact = new ApplifierImpact(activity,appId,SIFApplifierManager.this);
			
		}});
    
	    // This registration happens immediately on the caller's thread, while the SDK object is
	    // created later on the UI thread. OnResume uses the static ApplifierImpact.instance, not
	    // the impact field.
	    activity.OnResume.add(this, "OnResume");
	}
	
	public boolean IsCampaignAvailable() 
	{
		return campaign_available;
	}		
	
	public void OnResume()
	{ 
		ApplifierImpact.instance.changeActivity(activity);
	}	
	
	public void ShowImpact() { activity.runOnUiThread(new Runnable() { public void run() { 

		ApplifierImpact.instance.showImpact();
		
	}});}
	
    /**
     * Runs on the caller's thread rather than the UI thread. It reads ApplifierImpact.instance, so
     * it depends on Initialise's runnable having run.
     */
    public String getDefaultRewardItemKey()
    {
    	MabLog.msg("SIFApplifierManager getDefaultRewardItemKey");
    	return ApplifierImpact.instance.getDefaultRewardItemKey();
    }

	@Override
	public void onCampaignsAvailable()
	{
    	MabLog.msg("SIFApplifierManager onCampaignsAvailable");
		campaign_available = true;
	}
	
	@Override
	public void onCampaignsFetchFailed() 
	{
    	MabLog.msg("SIFApplifierManager onCampaignsFetchFailed");
		campaign_available = false;
	}

	@Override
	public void onImpactClose()
	{
    	MabLog.msg("SIFApplifierManager onImpactClose");
		// thiz is read when the runnable runs, not when it is posted. If Destroy runs in between,
		// native code receives 0.
		activity.runOnRenderThread(new Runnable(){public void run() { 
			nativeApplifierImpactClosed( thiz ); 		
		}});			
	}

	@Override
	public void onImpactOpen()
	{
    	MabLog.msg("SIFApplifierManager onImpactOpen");
    	activity.runOnRenderThread(new Runnable(){public void run() { 
    		nativeApplifierImpactOpened( thiz ); 		
    	}});
	}

	private native void nativeApplifierImpactClosed( long obj_ptr );
	private native void nativeApplifierImpactOpened( long obj_ptr );

	@Override
	public void onVideoCompleted(final String item, boolean wasSkipped) 
	{
    	MabLog.msg("SIFApplifierManager onVideoCompleted");
		// Skipped videos send nothing, so native code hears only of videos watched to the end.
		if (!wasSkipped)
		{
			activity.runOnRenderThread(new Runnable() 
			{ 
				public void run() 
				{
					nativeApplifierImpactVideoCompleted( thiz, item ); 		
				}
			});
		}
	}
	
	private native void nativeApplifierImpactVideoCompleted( long obj_ptr, String item );

    @Override
    public void onVideoStarted() 
    {
    	MabLog.msg("SIFApplifierManager onVideoStarted");
    }
	
}
