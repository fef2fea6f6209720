package com.galvarex;

/**
 * Keeps the last network state that the engine heard and tells the activity when it changes; a
 * state that the activity could not hand on is offered again with the next check.
 */
public class MabNetworkState {
	private static Boolean state = null;

	public static synchronized void setNetworkState(boolean up) {
		if (state != null && state == up) {
			return;
		}
		MabActivity activity = MabActivity.getInstance();
		if (activity != null && activity.onNetworkStateChanged(up)) {
			state = up;
		}
	}
}
