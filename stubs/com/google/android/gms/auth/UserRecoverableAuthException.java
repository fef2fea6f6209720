/* Stand-in for Google's auth failure that the user can mend through the screen it carries. */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent intent;
    public UserRecoverableAuthException(String message, Intent intent) { super(message); this.intent = intent; }
    /** the screen that mends it */
    public Intent getIntent() { return new Intent(intent); }
}
