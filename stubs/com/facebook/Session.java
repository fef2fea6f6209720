/* Stand-in for the Facebook SDK's Session: the sign-in state and granted permissions kept in
 * memory, the access token it makes kept in the app's preferences; status callbacks run on the
 * main looper. Asking for permissions starts the stand-in's login screen (action LOGIN) for a
 * result; a RESULT_OK result handed to UiLifecycleHelper.onActivityResult grants them. */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class Session {
    public static final String LOGIN = "com.facebook.LOGIN";

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class NewPermissionsRequest {
        final Activity activity;
        final List<String> permissions;
        int requestCode;
        SessionDefaultAudience audience;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.activity = activity;
            this.permissions = new ArrayList<String>(permissions);
        }

        public NewPermissionsRequest(Activity activity, String... permissions) {
            this(activity, Arrays.asList(permissions));
        }

        public NewPermissionsRequest setRequestCode(int code) { requestCode = code; return this; }

        public NewPermissionsRequest setDefaultAudience(SessionDefaultAudience a) { audience = a; return this; }
    }

    /** Callbacks of the UiLifecycleHelpers alive: they hear every session's changes. */
    static final List<StatusCallback> watchers = new ArrayList<StatusCallback>();
    private static volatile Session active;
    private final Context context;
    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private final List<String> permissions = new ArrayList<String>();
    private volatile SessionState state = SessionState.CREATED;
    private volatile String token;
    private NewPermissionsRequest pending;

    Session(Context context) { this.context = context.getApplicationContext(); }

    public static Session getActiveSession() { return active; }

    public static void setActiveSession(Session session) { active = session; }

    static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    private static SharedPreferences prefs(Context c) { return c.getSharedPreferences("com.facebook.Session", 0); }

    /** Opens with the token kept from an earlier session; with none, only when the login UI may
     * show (the stand-in's user signs in at once and a token is made). */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, List<String> permissions,
            StatusCallback callback) {
        String t = prefs(activity).getString("token", null);
        if (t == null && !allowLoginUI) return null;
        if (t == null) {
            t = UUID.randomUUID().toString().replace("-", "");
            prefs(activity).edit().putString("token", t).apply();
        }
        Session s = new Session(activity);
        s.permissions.addAll(permissions);
        s.callbacks.add(callback);
        s.token = t;
        setActiveSession(s);
        s.change(SessionState.OPENING);
        s.change(SessionState.OPENED);
        return s;
    }

    private void change(final SessionState st) {
        post(new Runnable() {
            public void run() {
                state = st;
                List<StatusCallback> all = new ArrayList<StatusCallback>(callbacks);
                synchronized (watchers) { all.addAll(watchers); }
                for (StatusCallback c : all) c.call(Session.this, st, null);
            }
        });
    }

    public boolean isOpened() { return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED; }

    public boolean isClosed() { return state == SessionState.CLOSED; }

    public String getAccessToken() { return token; }

    public List<String> getPermissions() { return new ArrayList<String>(permissions); }

    public boolean isPermissionGranted(String permission) { return permissions.contains(permission); }

    public void removeCallback(StatusCallback callback) { callbacks.remove(callback); }

    public void closeAndClearTokenInformation() {
        state = SessionState.CLOSED;
        token = null;
        permissions.clear();
        prefs(context).edit().remove("token").apply();
        change(SessionState.CLOSED);
    }

    public void requestNewReadPermissions(NewPermissionsRequest request) {
        pending = request;
        request.activity.startActivityForResult(new Intent(LOGIN)
                .putStringArrayListExtra("permissions", new ArrayList<String>(request.permissions)), request.requestCode);
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) { requestNewReadPermissions(request); }

    /** The login screen's result; false when it is not for the pending permission request. */
    boolean onActivityResult(int requestCode, int resultCode) {
        NewPermissionsRequest r = pending;
        if (r == null || r.requestCode != requestCode) return false;
        pending = null;
        if (resultCode == Activity.RESULT_OK && isOpened()) {
            for (String p : r.permissions) if (!permissions.contains(p)) permissions.add(p);
            change(SessionState.OPENED_TOKEN_UPDATED);
        }
        return true;
    }
}
