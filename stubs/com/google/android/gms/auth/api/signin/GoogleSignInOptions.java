/* Stand-in for Google sign-in's options: the scopes asked for and whether the e-mail is. */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;
import java.util.HashSet;
import java.util.Set;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions d_3 = new GoogleSignInOptions(new HashSet<>(), false);
    public final Set<Scope> scopes;
    public final boolean email;

    GoogleSignInOptions(Set<Scope> scopes, boolean email) { this.scopes = scopes; this.email = email; }

    public static class a_2 {
        private final Set<Scope> scopes;
        private boolean email;
        public a_2(GoogleSignInOptions base) { scopes = new HashSet<>(base.scopes); email = base.email; }
        public a_2 a(Scope scope) { scopes.add(scope); return this; }
        /** request the e-mail */
        public a_2 b() { email = true; return this; }
        public GoogleSignInOptions d() { return new GoogleSignInOptions(scopes, email); }
    }
}
