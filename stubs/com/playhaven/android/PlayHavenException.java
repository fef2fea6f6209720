/* Stand-in for the content SDK's exception. */
package com.playhaven.android;

public class PlayHavenException extends Exception {
    public PlayHavenException(String message) { super(message); }
}
