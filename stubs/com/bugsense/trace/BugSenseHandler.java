/* Stand-in for the BugSense crash reporting SDK (a service that can't be had): keeps the session
 * and the breadcrumbs in memory and logs them; a flush logs and drops the breadcrumbs. */
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;
import java.util.ArrayList;
import java.util.List;

public class BugSenseHandler {
    private static final List<String> breadcrumbs = new ArrayList<String>();
    private static String key;
    private static boolean open;

    public static void initAndStartSession(Context context, String apiKey) { key = apiKey; startSession(context); }
    public static void startSession(Context context) { open = true; Log.i("BugSense", "session started " + key); }
    public static void closeSession(Context context) { open = false; Log.i("BugSense", "session closed " + key); }
    public static void leaveBreadcrumb(String crumb) { breadcrumbs.add(crumb); Log.i("BugSense", "breadcrumb " + crumb); }

    public static void flush(Context context) {
        Log.i("BugSense", "flushed " + breadcrumbs + (open ? " (open)" : ""));
        breadcrumbs.clear();
    }
}
