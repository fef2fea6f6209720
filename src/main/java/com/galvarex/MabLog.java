package com.galvarex;

import android.util.Log;

/**
 * Writes to the Android log under one tag while MabDefines.LOGGING_ENABLED is set.
 */
public class MabLog {
	static final String TAG = "Mab";

	public static void msg(String message) {
		if (MabDefines.LOGGING_ENABLED) {
			Log.d(TAG, String.valueOf(message));
		}
	}

	public static void err(String message) {
		if (MabDefines.LOGGING_ENABLED) {
			Log.e(TAG, String.valueOf(message));
		}
	}
}
