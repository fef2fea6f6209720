/* Stand-in for Google Play services' availability check: answers "status" (0, available, unless a
 * test sets another code) and makes the error dialog for a failing code. */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class GooglePlayServicesUtil {
    public static int status = 0;

    public static int isGooglePlayServicesAvailable(Context context) { return status; }

    public static Dialog getErrorDialog(int code, Activity activity, int requestCode) {
        return getErrorDialog(code, activity, requestCode, null);
    }

    public static Dialog getErrorDialog(int code, Activity activity, int requestCode, DialogInterface.OnCancelListener cancel) {
        if (code == 0) return null;
        return new AlertDialog.Builder(activity).setMessage("Google Play services are not available (" + code + ")")
            .setOnCancelListener(cancel).create();
    }
}
