/* Stand-in for Google sign-in's options: the scopes asked for and whether the e-mail is. */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;
import java.util.HashSet;
import java.util.Set;

public class GoogleSignInOptions {
    /**
     * DEFAULT_SIGN_IN holds no scopes here; the library's requests ID and basic profile.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(new HashSet<>(), false);
    public final Set<Scope> scopes;
    public final boolean email;

    GoogleSignInOptions(Set<Scope> scopes, boolean email) { this.scopes = scopes; this.email = email; }

    public static class Builder {
        private final Set<Scope> scopes;
        private boolean email;
        public Builder(GoogleSignInOptions base) { scopes = new HashSet<>(base.scopes); email = base.email; }
        public Builder requestScopes(Scope scope) { scopes.add(scope); return this; }
        public Builder requestEmail() { email = true; return this; }
        public GoogleSignInOptions build() { return new GoogleSignInOptions(scopes, email); }
    }
}
