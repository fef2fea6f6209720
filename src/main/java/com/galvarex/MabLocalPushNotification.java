/*
 * Collects one local notification's settings through setters. Submit then schedules a one-shot
 * AlarmManager broadcast to MabPushNotificationReceiver that carries the settings as JSON. Cancel
 * rebuilds the same intent from notificationId to match and remove that alarm, so the id must
 * match the one used at Submit. The static helpers keep the titles of shown notifications as a
 * JSON array string in the default shared preferences; the receiver reads and extends that list to
 * build its group summary, and CancelAllNotifications clears it.
 */
package com.galvarex;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MabLocalPushNotification {

    /**
     * Putting the id in the data URI makes intents with different ids distinct for PendingIntent
     * matching, which compares data but not extras. A second alarm with the same id replaces the
     * first.
     */
    private static final String NOTIFICATION_DATA_URI = "galvarex://notify?notificationId=";

    private static final String NOTIFICATION_PREF = "pending.notifications";

    long time = 0;
    int badge_number = 0;
    String title = null;
    String message = null;
    String sound_path = null;
    int notificationId = 0;

    /**
     * Stores an absolute wall-clock time; for example, a delta of 60000 schedules the alarm one
     * minute from now.
     */
    public void SetTime(long deltaMilliseconds) {
        Calendar c = Calendar.getInstance();
        time = c.getTimeInMillis() + deltaMilliseconds;
    }

    public void SetBadgeNumber(int iBadgeNumber) {
        badge_number = iBadgeNumber;

    }

    public void SetSoundPath (String sNameOfSoundFile) {
        sound_path = sNameOfSoundFile;
    }

    public void SetContent(String sTitle, String sMessage, int iIdent) {
        MabLog.msg("Set content of local notification!");
        title = sTitle + " \uD83C\uDFC0"; //basketball emoji
        MabLog.msg("Title: " + title);
        message = sMessage;
        MabLog.msg("Title: " + message);
        // The id is also the notification id the receiver posts under, so a later notification
        // with the same id replaces it.
        notificationId = iIdent;

    }

    /**
     * Submit reads the fields when the posted runnable runs, not when it is called, so setters
     * should not be called again until it has run.
     */
    public void Submit() {
        // schedules an alarm that delivers the JSON payload to MabPushNotificationReceiver
        MabActivity.getInstance().runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // The application context keeps the pending intent independent of the
                    // activity's lifetime.
                    Context context = MabActivity.getInstance().getApplication().getApplicationContext();

                    Intent intent = new Intent(context, MabPushNotificationReceiver.class);

                    intent.setData(Uri.parse(NOTIFICATION_DATA_URI + notificationId));

                    JSONObject json = new JSONObject();
                    json.put("title", title);
                    json.put("message", message);
                    json.put("notification_id", notificationId);
                    // A badge of 0 or less and an empty or null sound are left out of the payload,
                    // so the receiver uses its own defaults.
                    if (badge_number > 0) {
                        json.put("badge_number", badge_number);
                    }
                    if (sound_path != null && !sound_path.isEmpty()) {
                        json.put("sound", sound_path);
                    }

                    intent.putExtra("msg", json.toString());
                    // This extra is what lets the receiver accept a broadcast that is not a GCM
                    // message.
                    intent.putExtra("local_notification", true);

                    // Every id uses request code 0; only the data URI tells the intents apart.
                    PendingIntent pintent = PendingIntent.getBroadcast(context, 0, intent, 0);
                    AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    // RTC uses wall-clock time and does not wake the device, so a sleeping device
                    // delivers the alarm when it next wakes.
                    alarm.set(AlarmManager.RTC, time, pintent);

                    MabLog.msg("Creating alarm notification, title: " + title +
                            ", message: " + message + ", time: " +Long.toString(time) +
                            ", Id:" + notificationId);

                } catch (JSONException e) {
                    // Any other exception is dropped without logging, and no alarm is set.
                    e.printStackTrace();
                } catch (Exception e) {
                }
             }
        });

    }

    /**
     * Unlike Submit, this runs on the calling thread.
     */
    public void Cancel() {
        Context context = MabActivity.getInstance().getApplication().getApplicationContext();

        Intent intent = new Intent(context, MabPushNotificationReceiver.class);

        intent.setData(Uri.parse(NOTIFICATION_DATA_URI + notificationId));
        PendingIntent pintent = PendingIntent.getBroadcast(context, 0, intent, 0);
        if (pintent != null) {
            AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarm.cancel(pintent);
            MabLog.msg("Cancelled Notification: " + notificationId);
        }
    }

    /**
     * Clearing the stored titles too means the next notification starts a new group with no
     * summary.
     */
    public static void CancelAllNotifications() {
        Context context = MabActivity.getInstance().getApplication().getApplicationContext();

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(NOTIFICATION_PREF);
        // commit writes synchronously before returning.
        editor.commit();
    }

    public static void SetActiveNotificationsPref(Context ctx, ArrayList<String> active_not_array) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = preferences.edit();

        JSONArray anot = new JSONArray();
        for (int i = 0; i < active_not_array.size(); i++) {
            anot.put(active_not_array.get(i));
        }

        // Storing null is the same as removing the key, so an empty list leaves no entry.
        if (!active_not_array.isEmpty()) {
            editor.putString(NOTIFICATION_PREF, anot.toString());
        } else {
            editor.putString(NOTIFICATION_PREF, null);
        }
        editor.commit();
    }

    /**
     * Returns an empty list when nothing is stored or the string is not valid JSON; optString
     * turns non-string entries into text.
     */
    public static ArrayList<String> GetActiveNotificationsPref(Context ctx) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        String anot_string = preferences.getString(NOTIFICATION_PREF, null);

        ArrayList<String> active_not_array = new ArrayList<String>();
        if (anot_string != null)
        {
            try {
                JSONArray anot = new JSONArray(anot_string);
                for (int i = 0; i < anot.length(); i++)
                {
                    active_not_array.add(anot.optString(i));
                }

            } catch(JSONException e) {
                e.printStackTrace();
            }

        }
        return active_not_array;
    }
}
