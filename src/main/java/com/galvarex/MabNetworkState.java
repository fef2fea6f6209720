package com.galvarex;

/**
 * Keeps the last known network state and tells the activity when it changes.
 */
public class MabNetworkState {
	private static Boolean state = null;

	public static synchronized void setNetworkState(boolean up) {
		if (state != null && state == up) {
			return;
		}
		state = up;
		MabActivity activity = MabActivity.getInstance();
		if (activity != null) {
			activity.onNetworkStateChanged(up);
		}
	}
}
