/* Stand-in for the Splunk Mint crash reporting SDK (a service that can't be had): keeps the session
 * and the breadcrumbs in memory and logs them; a flush logs and drops the breadcrumbs. */
package com.splunk.mint;

import android.content.Context;
import android.util.Log;
import java.util.ArrayList;
import java.util.List;

public class Mint {
    private static final List<String> breadcrumbs = new ArrayList<String>();
    private static String key;
    private static boolean open, networkMonitoring = true;

    public static void disableNetworkMonitoring() { networkMonitoring = false; }
    public static void initAndStartSession(Context context, String apiKey) { key = apiKey; startSession(context); }
    public static void startSession(Context context) { open = true; Log.i("Mint", "session started " + key + " network=" + networkMonitoring); }
    public static void closeSession(Context context) { open = false; Log.i("Mint", "session closed " + key); }
    public static void leaveBreadcrumb(String crumb) { breadcrumbs.add(crumb); Log.i("Mint", "breadcrumb " + crumb); }

    public static void flush() {
        Log.i("Mint", "flushed " + breadcrumbs + (open ? " (open)" : ""));
        breadcrumbs.clear();
    }
}
