/* Stand-in for Google Play's licensing service, which an expansion-file download must pass. No
 * Play Store runs here, so every check is refused (on the main looper), whatever key and salt
 * it is handed. */
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
    public static final int NOT_LICENSED = 0x0231;

    public interface Callback {
        void dontAllow(int reason);
    }

    public LicenseChecker(Context context, String encodedPublicKey, byte[] salt) {
    }

    public void checkAccess(final Callback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.dontAllow(NOT_LICENSED);
            }
        });
    }
}
