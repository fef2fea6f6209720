/* Stand-in for Google sign-in's Auth: its GOOGLE_SIGN_IN_API and GoogleSignInApi. The device remembers
 * the account last signed in ("account") until sign-out or revoke. The sign-in screen answers the
 * stand-in player's account; a returned intent without data is a cancel (12501), one with a
 * "status" extra a failure. */
package com.google.android.gms.auth.api;

import android.content.Intent;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

public final class Auth {
    public static final Scope GOOGLE_SIGN_IN_API = new Scope("signin");

    public static final class GoogleSignInApi {
        public static String account;

        public static Intent getSignInIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.auth.SIGN_IN").putExtra("account", com.google.android.gms.plus.Plus.ACCOUNT);
        }

        /** the sign-in result in a returned intent */
        public static GoogleSignInResult getSignInResultFromIntent(Intent data) {
            int status = data == null ? 12501 : data.getIntExtra("status", 0);
            if (status == 0) account = data.getStringExtra("account");
            return result(status);
        }

        /** silent sign-in: done at once after an earlier sign-in, else answers "sign-in required" later */
        public static OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
            if (account != null) return new OptionalPendingResult<>(result(0));
            final OptionalPendingResult<GoogleSignInResult> pending = new OptionalPendingResult<>();
            GoogleApiClient.post(() -> pending.set(result(4)));
            return pending;
        }

        public static PendingResult<Status> signOut(GoogleApiClient client) { account = null; return new PendingResult<>(new Status(0)); }

        public static PendingResult<Status> revokeAccess(GoogleApiClient client) { account = null; return new PendingResult<>(new Status(0)); }

        private static GoogleSignInResult result(int status) {
            return new GoogleSignInResult(new Status(status), status == 0 ? new GoogleSignInAccount(account) : null);
        }
    }
}
