/*
 * Reads and writes typed values by key in the SharedPreferences that the running SIFActivity
 * supplies, looking the activity up again on every call. Each setter and RemoveStoredValue uses
 * commit, which writes synchronously before returning; Backup only tells the Android backup
 * service that the data changed.
 */
package com.galvarex;

import android.app.backup.BackupManager;
import android.content.SharedPreferences;

/**
 * The engine's stored values, kept in the activity's default shared preferences. A missing key
 * gives the type's default.
 */
public class SIFStoredValues
{
	private static SharedPreferences prefs()
	{
		// The cast requires the current MabActivity instance to be a SIFActivity.
		return ((SIFActivity) MabActivity.getInstance()).getDefaultSharedPreferences();
	}

	public static int GetStoredInt(String key) { return prefs().getInt(key, 0); }
	public static void SetStoredInt(String key, int value) { prefs().edit().putInt(key, value).commit(); }
	public static float GetStoredFloat(String key) { return prefs().getFloat(key, 0f); }
	public static void SetStoredFloat(String key, float value) { prefs().edit().putFloat(key, value).commit(); }
	public static boolean GetStoredBool(String key) { return prefs().getBoolean(key, false); }
	public static void SetStoredBool(String key, boolean value) { prefs().edit().putBoolean(key, value).commit(); }
	public static String GetStoredString(String key) { return prefs().getString(key, ""); }
	public static void SetStoredString(String key, String value) { prefs().edit().putString(key, value).commit(); }
	public static long GetStoredLongLong(String key) { return prefs().getLong(key, 0L); }
	public static void SetStoredLongLong(String key, long value) { prefs().edit().putLong(key, value).commit(); }

	public static void RemoveStoredValue(String key)
	{
		prefs().edit().remove(key).commit();
	}

	public static void Backup()
	{
		new BackupManager(MabActivity.getInstance()).dataChanged();
	}
}
