/* Stand-in for the Apsalar analytics SDK (a service that can't be had): keeps the session and its
 * events with their JSON in memory and logs them; ending the session logs and drops them. */
package com.apsalar.sdk;

import android.content.Context;
import android.util.Log;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

public class Apsalar {
    private static final List<String> events = new ArrayList<String>();
    private static String session;

    public static void startSession(Context context, String apiKey, String secret) {
        session = apiKey;
        Log.i("Apsalar", "session " + apiKey);
    }

    public static void event(String name) { event(name, new JSONObject()); }

    public static void event(String name, JSONObject args) {
        events.add(name + " " + args);
        Log.i("Apsalar", "event " + name + " " + args);
    }

    public static void endSession() {
        Log.i("Apsalar", "end " + session + " after " + events.size() + " events");
        session = null;
        events.clear();
    }

    public static void unregisterApsalarReceiver() { Log.i("Apsalar", "receiver unregistered"); }
}
