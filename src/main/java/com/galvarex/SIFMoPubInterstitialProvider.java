/*
 * Wraps a MoPub interstitial for native code. The constructor reports an app open and creates the
 * MoPubInterstitial on the UI thread, PreloadAd starts a load, and ShowAd displays an ad once it
 * is ready. The loading and attempting_to_show flags track a load in flight and a show in
 * progress. SDK callbacks are relayed to native code through the activity's render thread with
 * thiz, and close and failure reports are first held back 2000 ms on a main-looper handler.
 */
package com.galvarex;

import android.os.Handler;
import android.os.Looper;

import com.mopub.mobileads.MoPubConversionTracker;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

public class SIFMoPubInterstitialProvider implements MoPubInterstitial.InterstitialAdListener 
{
    public SIFMoPubInterstitialProvider(long p_thiz, String p_appKey, boolean p_testing)
    {
        thiz = p_thiz;
        activity = MabActivity.getInstance();
        publisher_id = p_appKey;
        testing = p_testing;
        loading = false;
        attempting_to_show = false;
        handler = new Handler(Looper.getMainLooper());
        
        // Named so the Runnable below can register the provider, since 'this' there refers to the
        // Runnable.
        final SIFMoPubInterstitialProvider callback_target = this;
        
        // The ad object is created only when this UI task runs, so interstitialAd can still be
        // null after the constructor returns.
        activity.runOnUiThread(new Runnable() 
        {
            public void run() 
            {
                new MoPubConversionTracker().reportAppOpen(activity);
                interstitialAd = new MoPubInterstitial( activity, publisher_id );          
                interstitialAd.setInterstitialAdListener( callback_target );
                interstitialAd.setTesting(testing);
            }
        });
    }
    
    public synchronized void Destroy() 
    {
        // Teardown runs on the UI thread. thiz is zeroed at once, so any callback relayed
        // afterwards sends 0.
        activity.runOnUiThread( new Runnable() 
        {
            public void run() 
            {
                if (interstitialAd != null)
                {
                    interstitialAd.destroy();
                    interstitialAd = null;
                }
            }
        });
        thiz = 0;
    }
    
    public synchronized boolean IsAdReady() 
    {
        MabLog.msg("MD | MoPubInterstitialProvider.java - IsAdReady"); 
        
        // Reports not ready while a load is in flight, and false before the UI thread has created
        // the ad.
        return interstitialAd != null && interstitialAd.isReady() && !loading;
    }
    
    public void OnInterstitialRequested()
    {
        activity.runOnRenderThread(new Runnable() 
        {
            public void run() 
            {
                nativeInterstitialRequested( thiz );
            }
        });  
    }
    
    public synchronized void PreloadAd() 
    {
        MabLog.msg("MD | MoPubInterstitialProvider.java - PreloadAd"); 
        activity.runOnUiThread( new Runnable() 
        {
            public void run() 
            {
                // The check and the flag update both happen on the UI thread, so two quick
                // PreloadAd calls start one load: the second task sees loading as true.
                if( !interstitialAd.isReady() && !loading )
                {
                    loading = true;
                    interstitialAd.load();
                    // Native code hears of the request right after load() is called, not when the
                    // ad arrives.
                    OnInterstitialRequested();
                }
            }
        });
    }

    public synchronized boolean ShowAd() 
    {
        MabLog.msg("MD | MoPubInterstitialProvider.java - ShowAd"); 
        
        // Returns false at once when no ad is ready; true only means the show has been queued.
        if (!interstitialAd.isReady())
        {
            return false;
        }
        
        activity.runOnUiThread(new Runnable()
        {
            public void run() 
            {
                MabLog.msg("MoPub Showing Ad");
                // Set before show() so that onInterstitialFailed can tell a failed display apart
                // from a failed load.
                attempting_to_show = true;
                interstitialAd.show();  
            }
        });
        
        return true;
    }
    
    /* Interstitial Interface Callbacks */
    
    @Override
    public void onInterstitialClicked( MoPubInterstitial interstitial ) 
    {
        MabLog.msg("MoPubInterstitialProvider.java - onInterstitialClicked" ); 
        
        activity.runOnRenderThread(new Runnable() 
        {
            public void run() 
            {
                nativeInterstitialClicked( thiz );
            }
        });
    }

    @Override
    public void onInterstitialDismissed( MoPubInterstitial interstitial ) 
    {
        MabLog.msg("MoPubInterstitialProvider.java - onInterstitialDismissed" ); 
        // Both flags are cleared at once, so a new PreloadAd can start while the close report is
        // still waiting.
        attempting_to_show = false;
        loading = false;
        Runnable myRunnable = new Runnable() { 
            public void run() {
                activity.runOnRenderThread(new Runnable() 
                {
                    public void run() 
                    {
                        nativeInterstitialClosed( thiz );
                    }
                });            
            }
        };
        // The close reaches native code about 2000 ms after the dismissal.
        handler.postDelayed(myRunnable, 2000);
    }

    
    
    @Override
    public void onInterstitialFailed( MoPubInterstitial interstitial, MoPubErrorCode errorCode ) 
    {
        MabLog.msg("MoPubInterstitialProvider.java - onInterstitialFailed " + errorCode ); 
        loading = false;        
        // The flag is read when this delayed task reaches the render thread, about 2000 ms after
        // the failure, not when the failure arrives.
        Runnable myRunnable = new Runnable() 
        { 
            public void run() 
            {
                activity.runOnRenderThread(new Runnable() 
                {
                    public void run() 
                    {
                        //Failed means that either no Ad was available (onNoFill) (or) the showing of the ad was attempted true (onDismiss)
                        if(attempting_to_show)
                        {
                            attempting_to_show = false;
                            nativeInterstitialClosed( thiz );                            
                        }
                        else
                        {
                            nativeInterstitialNoFill( thiz );                            
                        }
                    }
                });
            }
        };
        handler.postDelayed(myRunnable, 2000);
    }

    @Override
    public void onInterstitialLoaded( MoPubInterstitial interstitial ) 
    {
        MabLog.msg("MoPubInterstitialProvider.java - onInterstitialLoaded" ); 
        loading = false;
        activity.runOnRenderThread(new Runnable() 
        {
            public void run() 
            {
                nativeInterstitialReady( thiz );
            }
        });        
    }

    @Override
    public void onInterstitialShown( MoPubInterstitial interstitial ) 
    {
        // Cleared on display, so a later failure is reported as no fill rather than as a close.
        attempting_to_show = false;
        
        activity.runOnRenderThread(new Runnable() 
        {
            public void run() 
            {
                MabLog.msg("MoPubInterstitialProvider.java - onInterstitialShown" ); 
                nativeInterstitialShown( thiz );
            }
        });
        
    }
    
    private static native void nativeInterstitialClicked( long p_thiz );
    private static native void nativeInterstitialClosed( long p_thiz );
    private static native void nativeInterstitialError( long p_thiz, int code ); //Currently unused
    private static native void nativeInterstitialNoFill( long p_thiz );
    private static native void nativeInterstitialReady( long p_thiz );
    private static native void nativeInterstitialRequested( long p_thiz );
    private static native void nativeInterstitialShown( long p_thiz );
    
    private long thiz;
    private MabActivity activity;
    
    /**
     * volatile because the UI thread writes it while IsAdReady, PreloadAd and ShowAd may read it
     * from other threads.
     */
    private volatile MoPubInterstitial interstitialAd = null;
    private String publisher_id;
    private boolean testing;
    /**
     * Bound to the main looper and used only for the 2000 ms delays before close and failure
     * reports.
     */
    private Handler handler;
    /**
     * Set by PreloadAd and cleared by the loaded, failed and dismissed callbacks.
     */
    private volatile boolean loading;
    private volatile boolean attempting_to_show;
}
