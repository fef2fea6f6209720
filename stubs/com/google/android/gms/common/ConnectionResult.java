/* Stand-in for Google Play services' ConnectionResult: why a connection failed, and the screen
 * that resolves it, if there is one. */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public class ConnectionResult {
    public static final int SUCCESS = 0;

    private final int code;
    private final Intent resolution;

    public ConnectionResult(int code, Intent resolution) { this.code = code; this.resolution = resolution; }
    public boolean hasResolution() { return resolution != null; }
    public int getErrorCode() { return code; }
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (resolution == null) throw new IntentSender.SendIntentException("no resolution");
        activity.startActivityForResult(resolution, requestCode);
    }
}
