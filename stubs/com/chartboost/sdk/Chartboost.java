/* Stand-in for the Chartboost SDK's entry point: keeps the started app and the delegate in memory and
 * serves one stand-in interstitial per cacheInterstitial request. The delegate decides whether it is
 * requested and then displayed; a back press closes a showing ad. Callbacks run on the main looper. */
package com.chartboost.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.chartboost.sdk.Libraries.CBLogging;

public class Chartboost {
    private static ChartboostDelegate delegate;
    private static String appId, showing;
    private static final Handler main = new Handler(Looper.getMainLooper());

    public static void startWithAppId(Activity activity, String id, String signature) { appId = id; }
    public static void setDelegate(ChartboostDelegate d) { delegate = d; }
    public static void setLoggingLevel(CBLogging.Level level) { Log.i("Chartboost", "logging " + level); }
    public static void onCreate(Activity a) { log("onCreate", a); }
    public static void onStart(Activity a) { log("onStart", a); }
    public static void onResume(Activity a) { log("onResume", a); }
    public static void onPause(Activity a) { log("onPause", a); }
    public static void onStop(Activity a) { log("onStop", a); }
    public static void onDestroy(Activity a) { log("onDestroy", a); }

    private static void log(String what, Activity a) { Log.i("Chartboost", what + " " + a); }

    public static void cacheInterstitial(final String location) {
        main.post(new Runnable() { public void run() {
            ChartboostDelegate d = delegate;
            if (d == null || appId == null || !d.shouldRequestInterstitial(location)) return;
            d.didCacheInterstitial(location);
            if (showing == null && d.shouldDisplayInterstitial(location)) {
                showing = location;
                d.didDisplayInterstitial(location);
            }
        }});
    }

    public static boolean onBackPressed() {
        final String location = showing;
        if (location == null) return false;
        showing = null;
        main.post(new Runnable() { public void run() {
            delegate.didDismissInterstitial(location);
            delegate.didCloseInterstitial(location);
        }});
        return true;
    }
}
