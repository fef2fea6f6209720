/* Stand-in for the support library's ContextCompat (obfuscated "b"): checks a permission. */
package android.support.v4.a;

import android.content.Context;
import android.os.Process;

public class b {
    public static int a(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
