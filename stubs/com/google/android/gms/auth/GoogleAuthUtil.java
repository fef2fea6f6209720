/* Stand-in for Google's GoogleAuthUtil: makes an access token for an account and
 * scope. While "offline" is above 0 (set only by a test) a call fails as with no network; an
 * "oauth2:" scope naming no scope is refused. */
package com.google.android.gms.auth;

import android.content.Context;
import android.os.Bundle;
import java.io.IOException;
import java.util.UUID;

public final class GoogleAuthUtil {
    public static int offline;

    public static String getToken(Context context, String account, String scope) throws IOException, GoogleAuthException {
        return getToken(context, account, scope, null);
    }

    public static synchronized String getToken(Context context, String account, String scope, Bundle options) throws IOException, GoogleAuthException {
        if (offline > 0) { offline--; throw new IOException("network unreachable"); }
        if (account == null) throw new GoogleAuthException("BadUsername");
        if (scope.equals("oauth2:")) throw new GoogleAuthException("Unknown");
        return "token-" + UUID.nameUUIDFromBytes((account + " " + scope).getBytes());
    }
}
