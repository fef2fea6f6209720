/* Stand-in for the ad SDK's integration checker (obfuscated name): logs what it checks. */
package com.ironsource.c.c;

import android.app.Activity;
import android.util.Log;

public class a_2 {
    public static void a(Activity activity) { Log.i("IronSource", "integration checked for " + activity.getPackageName()); }
}
