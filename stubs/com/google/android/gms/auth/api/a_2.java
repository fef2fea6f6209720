/* Stand-in for Google sign-in (obfuscated "a_2"): its API (f) and calls (k). The device remembers
 * the account last signed in ("account") until sign-out or revoke. The sign-in screen answers the
 * stand-in player's account; a returned intent without data is a cancel (12501), one with a
 * "status" extra a failure. */
package com.google.android.gms.auth.api;

import android.content.Intent;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.b;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.c;
import com.google.android.gms.common.api.d;

public final class a_2 {
    public static final Scope f = new Scope("signin");

    public static final class k {
        public static String account;

        /** sign-in intent */
        public static Intent a(c client) {
            return new Intent("com.google.android.gms.auth.SIGN_IN").putExtra("account", com.google.android.gms.plus.c.ACCOUNT);
        }

        /** the sign-in result in a returned intent */
        public static b a(Intent data) {
            int status = data == null ? 12501 : data.getIntExtra("status", 0);
            if (status == 0) account = data.getStringExtra("account");
            return result(status);
        }

        /** silent sign-in: done at once after an earlier sign-in, else answers "sign-in required" later */
        public static d<b> b(c client) {
            if (account != null) return new d<>(result(0));
            final d<b> pending = new d<>();
            c.post(() -> pending.set(result(4)));
            return pending;
        }

        /** sign out */
        public static d<Status> c(c client) { account = null; return new d<>(new Status(0)); }

        /** revoke access */
        public static d<Status> d(c client) { account = null; return new d<>(new Status(0)); }

        private static b result(int status) {
            return new b(new Status(status), status == 0 ? new GoogleSignInAccount(account) : null);
        }
    }
}
