/*
 * Shows a MoPub banner inside the activity's content layout and reports its events to native code.
 * SetVisible(true) builds the MoPubView on the UI thread, blocking the caller until the view
 * exists, then sizes and anchors it with UpdateBannerViewLayout and starts loading.
 * SetVisible(false) and Destroy detach and destroy the view. Load, failure, click and hide events
 * are relayed through the activity's render thread with thiz, which Destroy zeroes. Initialise and
 * SetPosition only store values that are read the next time the layout is built; Preload,
 * SetOrientation, SetReloadDelay and StopPreloading do nothing.
 */
package com.galvarex;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RelativeLayout;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

public class SIFMoPubBannerProvider implements MoPubView.BannerAdListener
{
    /**
     * Non-null from the moment InitAdView's UI task creates the view until a hide or Destroy
     * removes it; IsVisible reports exactly this.
     */
    private MoPubView ad_view = null;
    private String publisher_id;
    private boolean testing = false;
    private boolean is_tablet = false;
    private boolean loading = false;
    private int orientation = 0; // TODO not used!
    private int position = 0;
    /**
     * Passed to every native callback; Destroy sets it to 0.
     */
    private long thiz;
    private MabActivity activity;
    
    /**
     * Codes 0 to 2 anchor the banner to the top and 3 to 5 to the bottom. UpdateBannerViewLayout
     * picks the edge from this split, then left, right or centre from the exact value.
     */
    static final int BANNER_TOP_LEFT = 0;
    static final int BANNER_TOP_CENTER = 1;
    static final int BANNER_TOP_RIGHT = 2;
    
    static final int BANNER_BOTTOM_LEFT = 3;
    static final int BANNER_BOTTOM_CENTER = 4;
    static final int BANNER_BOTTOM_RIGHT = 5;
    
    /**
     * Banner sizes in dp; they are converted to pixels with the screen density when the layout is
     * set.
     */
    static final int MOBPUB_PHONE_BANNER_HEIGHT = 50;
    static final int MOBPUB_PHONE_BANNER_WIDTH = 320;  
    
    static final int MOBPUB_TABLET_BANNER_HEIGHT = 90;
    static final int MOBPUB_TABLET_BANNER_WIDTH = 728;    
        
    public SIFMoPubBannerProvider(long p_thiz)
    {
        thiz = p_thiz;
        activity = MabActivity.getInstance();
    }
    
    public void Destroy() 
    {
        if(ad_view != null)
        {
            // Removing and destroying the view happens on the UI thread, which owns the content
            // layout.
            activity.runOnUiThread
            (
                new Runnable()
                {
                    public void run()
                    {
                        activity.getContentLayout().removeView(ad_view);
                        ad_view.destroy();
                        ad_view = null;
                     
                    }
                }
            );        
        }
        // Zeroed right away, so native callbacks that run after this receive 0.
        thiz = 0;
    }
    
    public float GetBannerHeight()
    {
        // Density is pixels per dp, so a phone at density 2.0 gets 50 × 2.0 = 100 pixels and a
        // tablet at 1.5 gets 90 × 1.5 = 135.
        final float scale = MabActivity.getInstance().getResources().getDisplayMetrics().density;
        
        float height_to_return = is_tablet ? MOBPUB_TABLET_BANNER_HEIGHT*scale : MOBPUB_PHONE_BANNER_HEIGHT*scale;
        MabLog.msg("SIFMoPubBannerProvider::GetBannerHeight() selected banner height: " + height_to_return);
        return height_to_return;
    }
    
    /**
     * Only stores the values; they take effect the next time InitAdView builds a view.
     */
    public void Initialise(final String p_appKey, final boolean p_testing, final boolean p_is_tablet)
    {
        testing = p_testing;
        is_tablet = p_is_tablet;
        publisher_id = p_appKey;
    }
    
    public boolean IsVisible()
    {
        // True as soon as InitAdView has returned, whether or not an ad has loaded yet.
        return ad_view != null;
    }
    
    public void OnBannerHidden()
    {
        activity.runOnRenderThread
        (
            new Runnable()
            {
                public void run()
                {
                    nativeBannerHidden(thiz);
                }
            }
        );      
    }
    
    public void Preload() 
    {
        // No support
    }
    
    public void SetOrientation(int p_orientation) 
    {
        // No support
    }
    
    public void SetPosition(int p_position)
    {
        // Takes effect when UpdateBannerViewLayout next runs, which SetVisible(true) does for a
        // new view; an existing banner is not moved here.
        position = p_position;
    }
    
    public void SetReloadDelay(float p_delay) 
    {
        // No support
    }
    
    public void SetVisible(boolean p_visible)
    {
        if(p_visible)
        {
            // Showing while a view already exists does nothing, so repeated show calls don't stack
            // banners.
            if(!(ad_view != null))
            {
                loading = true;
                InitAdView();
            }           
        }
        //Not visible
        else
        {
            loading = false;
            if(ad_view != null)
            {      
                // The view is taken at once, so a repeated hide, a Destroy or a show that comes
                // before the UI thread runs this finds no banner; the task removes only this one.
                final MoPubView view = ad_view;
                ad_view = null;
                activity.runOnUiThread
                (
                    new Runnable()
                    {
                        public void run()
                        {
                            activity.getContentLayout().removeView(view);                   
                            view.destroy();
                            OnBannerHidden();
                        }
                    }
                );
            }            
        }
    }
    
    public void StopPreloading()
    {
        // No support
    }
    
    public void InitAdView()
    {
        // Captured because inside the Runnable below, 'this' refers to the Runnable, not the
        // provider.
        final SIFMoPubBannerProvider callback_target = this;
        
        Runnable myRunnable = new Runnable() { 
        	   public void run() {
                    // The view is created, added and configured on the UI thread, which owns the
                    // content layout.
                    ad_view = new MoPubView(activity);

                    activity.getContentLayout().addView(ad_view);         
                	// Called after addView, so the view already has layout params to copy.
                	UpdateBannerViewLayout();   
                	
                    //assign banner callbacks
                    ad_view.setBannerAdListener(callback_target);
                    ad_view.setAdUnitId(publisher_id);
                    //Set for Test Ad, to not receive "No-Fill"
                    ad_view.setTesting(testing);
                    
                    ad_view.loadAd();

                    // Wake the thread waiting in InitAdView
                    synchronized(this)
                    {
                        notify();
                    }
        	   }
        	};
        // The caller locks the Runnable before posting it and then waits on it. wait releases the
        // lock, so the UI task can take it and notify, and InitAdView returns once ad_view is set
        // and loading has begun.
        synchronized(myRunnable)
        {
            activity.runOnUiThread(myRunnable);
            try
            {
                myRunnable.wait();
            } 
            catch (InterruptedException e) 
            {
               // An interrupt ends the wait early and is only printed, so InitAdView can return
               // before ad_view is set.
               e.printStackTrace();
            }
        }
    }

	/**
	 * A MoPubView that exposes onWindowVisibilityChanged through updateVisibility, so a visibility
	 * change can be passed to it directly.
	 */
	private class CustomMoPubView extends MoPubView {
	    public CustomMoPubView(Context context) {
	        super(context);
	    }

	    public CustomMoPubView(Context context, AttributeSet attrs) {
	        super(context, attrs);
	    }  
	    
	    public void updateVisibility(int visibility)
	    {
	        this.onWindowVisibilityChanged(visibility);
	    }
	        
	}    
	
   public void UpdateBannerViewLayout() {
        if (ad_view == null) {
            MabLog.msg("SIFMoPubBannerProvider::UpdateBannerViewLayout() - ERROR: AdView is NULL!");
        } 
        else 
        {
            synchronized (ad_view)
            {
                // Copies the params that addView gave the view into RelativeLayout params, so
                // alignment rules can be added to them.
                RelativeLayout.LayoutParams layout_params = new RelativeLayout.LayoutParams(ad_view.getLayoutParams());
                if (is_tablet) 
                {
                    // applyDimension turns dp into pixels and the cast truncates: at density 1.5,
                    // 728 dp becomes 1092 px and 90 dp becomes 135 px.
                    layout_params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MOBPUB_TABLET_BANNER_WIDTH, MabActivity.getInstance().getResources().getDisplayMetrics());
                    layout_params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MOBPUB_TABLET_BANNER_HEIGHT, MabActivity.getInstance().getResources().getDisplayMetrics());
                }
                else
                {
                    // Phone size: at density 2.0, 320 × 50 dp becomes 640 × 100 px.
                    layout_params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MOBPUB_PHONE_BANNER_WIDTH, MabActivity.getInstance().getResources().getDisplayMetrics());
                    layout_params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MOBPUB_PHONE_BANNER_HEIGHT, MabActivity.getInstance().getResources().getDisplayMetrics());
                }
            
            

                // Any value of 3 or more counts as bottom. An out-of-range 7 is therefore anchored
                // to the bottom and, matching no left or right code, centred.
                if (position >= BANNER_BOTTOM_LEFT) 
                {
                    layout_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                } 
                else 
                {
                    layout_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                }

                if (position == BANNER_TOP_LEFT || position == BANNER_BOTTOM_LEFT) 
                {                    
                    layout_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                } 
                else if (position == BANNER_TOP_RIGHT || position == BANNER_BOTTOM_RIGHT) 
                {                    
                    layout_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                } 
                else 
                {
                    // The centre codes 1 and 4 land here, as does any value that matches none of
                    // the corner codes.
                    layout_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                }

                
                MabLog.msg("SIFMoPubBannerProvider::UpdateBannerViewLayout() height: " + layout_params.height + " width: " + layout_params.width);
                ad_view.setLayoutParams(layout_params);
            
    
            }
        }
    }    
    //BannerAdListener callbacks and Native Callouts
	@Override
	public void onBannerClicked( MoPubView banner ) 
	{
	    activity.runOnRenderThread
	    (
	        new Runnable()
	        {
	            public void run()
	            {
					nativeBannerClicked(thiz);
	            }
	        }
	    );
	}
	
	@Override
	public void onBannerExpanded( MoPubView banner ) 
	{
	}
	
	@Override
	public void onBannerCollapsed(MoPubView banner) 
	{
	}
	
	@Override
	public void onBannerFailed( MoPubView banner, MoPubErrorCode error ) 
	{
	    MabLog.msg("SIFMoPubBannerProvider.java - onBannerFailed - errror=" + error.toString() ); 
	    loading = false;
	    
	    activity.runOnRenderThread
	    (
	        new Runnable()
	        {
	            public void run()
	            {
				    // A failed load is reported to native code as no fill, whatever the error
				    // code.
				    nativeBannerNotFilled(thiz);
	            }
	        }
	    );
	}
	
	@Override
	public void onBannerLoaded(MoPubView banner)
    {
	    loading = false;
	    
	    MabLog.msg("MD | onBannerLoaded - GetBannerHeight = " + GetBannerHeight()); 
	    activity.runOnRenderThread
        (
            new Runnable()
            {
                public void run()
                {
                    // Ready and shown are sent together in one render-thread task, ready first,
                    // because the view is already on screen when it loads.
                    nativeBannerReady(thiz);
                    nativeBannerShown(thiz);
                }
            }
        );
    }	
	
	private static native void nativeBannerClicked(long p_thiz);
	private static native void nativeBannerError(long p_thiz, int errorCode); //currently unused
	private static native void nativeBannerHidden(long p_thiz);
	private static native void nativeBannerNotFilled(long p_thiz);
	private static native void nativeBannerReady(long p_thiz);
	private static native void nativeBannerShown(long p_thiz);
}
