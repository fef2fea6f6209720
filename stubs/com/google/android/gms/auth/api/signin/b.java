/* Stand-in for Google sign-in's result (obfuscated "b"): its status and signed-in account. */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

public class b {
    private final Status status;
    private final GoogleSignInAccount account;
    public b(Status status, GoogleSignInAccount account) { this.status = status; this.account = account; }
    public GoogleSignInAccount a() { return account; }
    public Status b() { return status; }
    /** is success */
    public boolean c() { return status.e(); }
}
