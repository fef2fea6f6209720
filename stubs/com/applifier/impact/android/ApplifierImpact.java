/* Stand-in for the Applifier Impact SDK: creating it sets the shared instance and reports
 * campaigns available; showImpact plays one stand-in video to its end (not skipped) and closes.
 * Callbacks run on the main looper. */
package com.applifier.impact.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class ApplifierImpact {
    public static ApplifierImpact instance;
    private static boolean debug, test;
    private final IApplifierImpactListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private Activity activity;

    public static void setDebugMode(boolean on) { debug = on; }
    public static void setTestMode(boolean on) { test = on; }

    public ApplifierImpact(Activity activity, String gameId, IApplifierImpactListener listener) {
        this.activity = activity;
        this.listener = listener;
        instance = this;
        Log.i("ApplifierImpact", "game " + gameId + " debug=" + debug + " test=" + test);
        main.post(new Runnable() { public void run() { listener.onCampaignsAvailable(); } });
    }

    public void changeActivity(Activity activity) { this.activity = activity; }

    public String getDefaultRewardItemKey() { return "default_reward"; }

    public boolean showImpact() {
        main.post(new Runnable() { public void run() {
            listener.onImpactOpen();
            listener.onVideoStarted();
            listener.onVideoCompleted(getDefaultRewardItemKey(), false);
            listener.onImpactClose();
        }});
        return true;
    }
}
