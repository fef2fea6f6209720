/* Stand-in for the ad SDK's custom event interstitial: the base class of a network adapter, which
   the SDK creates by reflection and drives through load, show and invalidate. */
package com.mopub.mobileads;

import android.content.Context;

import java.util.Map;

public abstract class CustomEventInterstitial {
    public interface CustomEventInterstitialListener {
        void onInterstitialLoaded();
        void onInterstitialFailed(MoPubErrorCode errorCode);
        void onInterstitialShown();
        void onInterstitialClicked();
        void onInterstitialDismissed();
        void onLeaveApplication();
    }

    protected abstract void loadInterstitial(Context context, CustomEventInterstitialListener listener,
            Map<String, Object> localExtras, Map<String, String> serverExtras);
    protected abstract void showInterstitial();
    protected abstract void onInvalidate();
}
