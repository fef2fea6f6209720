/* Stand-in for the ad SDK's integration checker, com.ironsource.mediationsdk.integration.IntegrationHelper:
   logs what it checks. */
package com.ironsource.mediationsdk.integration;

import android.app.Activity;
import android.util.Log;

public class IntegrationHelper {
    public static void validateIntegration(Activity activity) { Log.i("IronSource", "integration checked for " + activity.getPackageName()); }
}
