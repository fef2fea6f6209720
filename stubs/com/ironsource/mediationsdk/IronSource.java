/* Stand-in for the ad SDK's main entry point, com.ironsource.mediationsdk.IronSource: init, rewarded video,
   interstitial, offerwall and banners, one stand-in ad per request; callbacks on the main looper. */
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.OfferwallListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

/**
 * Unlike the SDK, nothing is fetched from a server or displayed: readiness needs only a non-empty
 * app key, and each show posts its whole callback sequence as one main-looper task.
 */
public class IronSource {
    public enum AD_UNIT { REWARDED_VIDEO, INTERSTITIAL, OFFERWALL, BANNER }

    private static final Handler main = new Handler(Looper.getMainLooper());
    private static OfferwallListener offerwall;
    private static InterstitialListener interstitial;
    private static RewardedVideoListener video;
    private static String appKey;
    private static boolean debug, resumed, interstitialLoaded;
    /** Offerwall credits the service holds for the user (a test may give some). */
    public static int credits;
    private static int totalCredits;

    private static void post(Runnable r) { main.post(r); }
    private static boolean ready() { return appKey != null && !appKey.isEmpty(); }

    public static void setAdaptersDebug(boolean adaptersDebug) { debug = adaptersDebug; }
    public static void setOfferwallListener(OfferwallListener listener) { offerwall = listener; }
    public static void setInterstitialListener(InterstitialListener listener) { interstitial = listener; }
    public static void setRewardedVideoListener(RewardedVideoListener listener) { video = listener; }

    public static void init(Activity activity, String key, AD_UNIT... units) {
        appKey = key;
        interstitialLoaded = false;
        Log.i("IronSource", "init " + key + " debug=" + debug);
        if (!ready()) return;
        for (AD_UNIT unit : units) {
            if (unit == AD_UNIT.REWARDED_VIDEO && video != null) { final RewardedVideoListener v = video; post(() -> v.onRewardedVideoAvailabilityChanged(true)); }
            if (unit == AD_UNIT.OFFERWALL && offerwall != null) { final OfferwallListener w = offerwall; post(() -> w.onOfferwallAvailable(true)); }
        }
    }

    public static void onResume(Activity activity) { resumed = true; }
    public static void onPause(Activity activity) { resumed = false; }

    public static void loadInterstitial() {
        final InterstitialListener l = interstitial;
        if (l == null) return;
        if (ready()) post(() -> { interstitialLoaded = true; l.onInterstitialAdReady(); });
        else post(() -> l.onInterstitialAdLoadFailed(new IronSourceError("not initialised")));
    }

    public static boolean isInterstitialReady() { return interstitialLoaded; }
    /**
     * Both capping checks always return false here, whereas the SDK returns true once a placement
     * reaches its cap.
     */
    public static boolean isRewardedVideoPlacementCapped(String placement) { return false; }
    public static boolean isInterstitialPlacementCapped(String placement) { return false; }

    public static void showRewardedVideo(final String placement) {
        final RewardedVideoListener l = video;
        if (l == null) return;
        if (!ready()) { post(() -> l.onRewardedVideoAdShowFailed(new IronSourceError("no video"))); return; }
        final Placement p = new Placement(placement);
        post(() -> { l.onRewardedVideoAdOpened(); l.onRewardedVideoAdStarted(); l.onRewardedVideoAdEnded();
            l.onRewardedVideoAdRewarded(p); l.onRewardedVideoAdClosed(); });
    }

    public static void showInterstitial(String placement) {
        final InterstitialListener l = interstitial;
        if (l == null) return;
        if (!interstitialLoaded) { post(() -> l.onInterstitialAdShowFailed(new IronSourceError("no interstitial loaded"))); return; }
        interstitialLoaded = false;
        post(() -> { l.onInterstitialAdOpened(); l.onInterstitialAdShowSucceeded(); l.onInterstitialAdClosed(); });
    }

    public static void showOfferwall(String placement) {
        final OfferwallListener l = offerwall;
        if (l == null) return;
        if (!ready()) { post(() -> l.onOfferwallShowFailed(new IronSourceError("no offerwall"))); return; }
        post(() -> { l.onOfferwallOpened(); l.onOfferwallClosed(); });
    }

    /**
     * Credits come from the public field credits rather than a server query, and a zero balance
     * gives no callback at all.
     */
    public static void getOfferwallCredits() {
        final OfferwallListener l = offerwall;
        if (l == null) return;
        final int got = credits;
        credits = 0;
        totalCredits += got;
        final int total = totalCredits;
        post(() -> { if (got > 0) l.onOfferwallAdCredited(got, total, true); });
    }

    public static IronSourceBannerLayout createBanner(Activity activity, ISBannerSize size) { return new IronSourceBannerLayout(activity, size); }

    public static void loadBanner(final IronSourceBannerLayout banner, final String placement) {
        post(() -> {
            if (banner.listener == null) return;
            if (ready()) { banner.show(placement); banner.listener.onBannerAdLoaded(); }
            else banner.listener.onBannerAdLoadFailed(new IronSourceError("not initialised"));
        });
    }

    public static void destroyBanner(IronSourceBannerLayout banner) { banner.removeAllViews(); banner.listener = null; }
}
