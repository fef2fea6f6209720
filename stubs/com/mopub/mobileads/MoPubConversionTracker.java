/* Stand-in for the ad SDK's conversion tracker: remembers that the app open was reported. */
package com.mopub.mobileads;

import android.content.Context;
import android.util.Log;

public class MoPubConversionTracker {
    static boolean reported;
    public void reportAppOpen(Context context) { reported = true; Log.i("MoPub", "app open: " + context.getPackageName()); }
}
