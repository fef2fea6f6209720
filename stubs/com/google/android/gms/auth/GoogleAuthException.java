/* Stand-in for Google's auth failure. */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) { super(message); }
}
