/* Stand-in for the ad SDK's main entry point (obfuscated name): init, rewarded video, interstitial,
   offerwall and banners, one stand-in ad per request; callbacks on the main looper. */
package com.ironsource.c;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ironsource.c.d.b;
import com.ironsource.c.f.j;
import com.ironsource.c.f.o;
import com.ironsource.c.f.s;

public class k {
    public enum a_2 { REWARDED_VIDEO, INTERSTITIAL, OFFERWALL, BANNER }

    private static final Handler main = new Handler(Looper.getMainLooper());
    private static o offerwall;
    private static j interstitial;
    private static s video;
    private static String appKey;
    private static boolean debug, resumed, interstitialLoaded;
    /** Offerwall credits the service holds for the user (a test may give some). */
    public static int credits;
    private static int totalCredits;

    private static void post(Runnable r) { main.post(r); }
    private static boolean ready() { return appKey != null && !appKey.isEmpty(); }

    public static void a(boolean adaptersDebug) { debug = adaptersDebug; }
    public static void a(o listener) { offerwall = listener; }
    public static void a(j listener) { interstitial = listener; }
    public static void a(s listener) { video = listener; }

    public static void a(Activity activity, String key, a_2... units) {
        appKey = key;
        interstitialLoaded = false;
        Log.i("IronSource", "init " + key + " debug=" + debug);
        if (!ready()) return;
        for (a_2 unit : units) {
            if (unit == a_2.REWARDED_VIDEO && video != null) { final s v = video; post(() -> v.onRewardedVideoAvailabilityChanged(true)); }
            if (unit == a_2.OFFERWALL && offerwall != null) { final o w = offerwall; post(() -> w.onOfferwallAvailable(true)); }
        }
    }

    public static void a(Activity activity) { resumed = true; }
    public static void b(Activity activity) { resumed = false; }

    public static void a() {
        final j l = interstitial;
        if (l == null) return;
        if (ready()) post(() -> { interstitialLoaded = true; l.onInterstitialAdReady(); });
        else post(() -> l.onInterstitialAdLoadFailed(new b("not initialised")));
    }

    public static boolean b() { return interstitialLoaded; }
    public static boolean b(String placement) { return false; }
    public static boolean d(String placement) { return false; }

    public static void a(final String placement) {
        final s l = video;
        if (l == null) return;
        if (!ready()) { post(() -> l.onRewardedVideoAdShowFailed(new b("no video"))); return; }
        final com.ironsource.c.e.k p = new com.ironsource.c.e.k(placement);
        post(() -> { l.onRewardedVideoAdOpened(); l.onRewardedVideoAdStarted(); l.onRewardedVideoAdEnded();
            l.onRewardedVideoAdRewarded(p); l.onRewardedVideoAdClosed(); });
    }

    public static void c(String placement) {
        final j l = interstitial;
        if (l == null) return;
        if (!interstitialLoaded) { post(() -> l.onInterstitialAdShowFailed(new b("no interstitial loaded"))); return; }
        interstitialLoaded = false;
        post(() -> { l.onInterstitialAdOpened(); l.onInterstitialAdShowSucceeded(); l.onInterstitialAdClosed(); });
    }

    public static void e(String placement) {
        final o l = offerwall;
        if (l == null) return;
        if (!ready()) { post(() -> l.onOfferwallShowFailed(new b("no offerwall"))); return; }
        post(() -> { l.onOfferwallOpened(); l.onOfferwallClosed(); });
    }

    public static void c() {
        final o l = offerwall;
        if (l == null) return;
        final int got = credits;
        credits = 0;
        totalCredits += got;
        final int total = totalCredits;
        post(() -> { if (got > 0) l.onOfferwallAdCredited(got, total, true); });
    }

    public static l a(Activity activity, g_2 size) { return new l(activity, size); }

    public static void a(final l banner, final String placement) {
        post(() -> {
            if (banner.listener == null) return;
            if (ready()) { banner.show(placement); banner.listener.onBannerAdLoaded(); }
            else banner.listener.onBannerAdLoadFailed(new b("not initialised"));
        });
    }

    public static void a(l banner) { banner.removeAllViews(); banner.listener = null; }
}
