/* Stand-in for the ad SDK's interstitial: load readies one stand-in ad for a set ad unit, else no
   fill; show reports it shown, then dismissed as the stand-in ad closes; callbacks on the main looper. */
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class MoPubInterstitial {
    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);
        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);
        void onInterstitialShown(MoPubInterstitial interstitial);
        void onInterstitialClicked(MoPubInterstitial interstitial);
        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private InterstitialAdListener listener;
    private boolean ready, testing;

    public MoPubInterstitial(Activity activity, String adUnitId) { this.adUnitId = adUnitId; }

    public void setInterstitialAdListener(InterstitialAdListener l) { listener = l; }
    public void setTesting(boolean t) { testing = t; }
    public boolean isReady() { return ready; }

    public void load() {
        main.post(() -> {
            if (listener == null) return;
            if (adUnitId == null || adUnitId.isEmpty()) { listener.onInterstitialFailed(this, MoPubErrorCode.NETWORK_NO_FILL); return; }
            ready = true;
            listener.onInterstitialLoaded(this);
        });
    }

    public boolean show() {
        if (!ready) return false;
        ready = false;
        main.post(() -> { if (listener != null) listener.onInterstitialShown(this); });
        main.post(() -> { if (listener != null) listener.onInterstitialDismissed(this); });
        return true;
    }

    public void destroy() { listener = null; ready = false; }
}
