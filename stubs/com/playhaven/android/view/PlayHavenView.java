/* Stand-in for the content SDK's content view: only its dismiss kinds are named by the caller. */
package com.playhaven.android.view;

public class PlayHavenView {
    public enum DismissType { NoThanks, BackButton }
}
