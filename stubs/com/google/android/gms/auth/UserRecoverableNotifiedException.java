/* Stand-in for Google's auth failure that the user is told of by a notification. */
package com.google.android.gms.auth;

public class UserRecoverableNotifiedException extends GoogleAuthException {
    public UserRecoverableNotifiedException(String message) { super(message); }
}
