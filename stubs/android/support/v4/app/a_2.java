/* Stand-in for the support library's ActivityCompat (obfuscated "a_2"): requests permissions
 * through the framework; a_3 is the result callback. */
package android.support.v4.app;

import android.app.Activity;

public class a_2 {
    public interface a_3 {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    public static void a(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
