/* Stand-in for the Facebook SDK's UiLifecycleHelper: keeps an active Session for the activity,
 * passes session changes to its callback and activity results to the session's permission
 * request or to the tracked dialog call. */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {
    private final Activity activity;
    private final Session.StatusCallback callback;
    private FacebookDialog.PendingCall pendingCall;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        if (Session.getActiveSession() == null) Session.setActiveSession(new Session(activity));
        synchronized (Session.watchers) { Session.watchers.add(callback); }
    }

    public void onSaveInstanceState(Bundle outState) {}

    public void onResume() {}

    public void onPause() {}

    public void onStop() {}

    public void onDestroy() {
        synchronized (Session.watchers) { Session.watchers.remove(callback); }
    }

    public void trackPendingDialogCall(FacebookDialog.PendingCall call) { pendingCall = call; }

    /** A dialog's result: an "error" extra gives onError, anything else onComplete with the extras. */
    public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback dialogCallback) {
        Session s = Session.getActiveSession();
        if (s != null && s.onActivityResult(requestCode, resultCode)) return;
        FacebookDialog.PendingCall call = pendingCall;
        if (call == null || call.getRequestCode() != requestCode) return;
        pendingCall = null;
        Bundle b = data == null || data.getExtras() == null ? new Bundle() : data.getExtras();
        if (dialogCallback == null) return;
        if (b.containsKey("error")) dialogCallback.onError(call, new FacebookException(b.getString("error")), b);
        else dialogCallback.onComplete(call, b);
    }
}
