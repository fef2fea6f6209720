/*
 * Handles both regular GCM pushes and the local alarms scheduled by MabLocalPushNotification. Both
 * carry a JSON "msg" extra. Settings start from meta-data on this receiver's manifest entry and
 * are overridden by fields in the payload. With no OnPushRecieved listeners, it builds and posts a
 * notification plus a group summary of earlier titles. Otherwise it only passes the deep link to
 * the listeners. The titles shown so far are kept in shared preferences through
 * MabLocalPushNotification. The result code is set to OK only when processing finishes without an
 * exception.
 */
package com.galvarex;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MabPushNotificationReceiver extends BroadcastReceiver
{
    /**
     * Used when the payload has no notification_id; the group summary always uses id 0.
     */
    public static final int NOTIFICATION_ID = 1;

    //
    // event system
    //
    public static MabEvent<String, Void, Void, Void> OnPushRecieved = new MabEvent<String, Void, Void, Void>();

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // handle GCM messages as well as local notifications scheduled by MabLocalPushNotification
        boolean is_gcm = "gcm".equals(GoogleCloudMessaging.getInstance(context).getMessageType(intent));
        if (!is_gcm && !intent.hasExtra("local_notification"))
        {
            // Returns before setting any result code.
            return;
        }

        try
        {
            NotificationManagerCompat notification_manager = NotificationManagerCompat.from(context);

            // Requires meta-data with an "activity" key; if it is missing, the exception goes to
            // the generic catch and no notification is shown.
            Bundle meta_data = context.getPackageManager().getReceiverInfo(
                    new ComponentName(context, getClass().getCanonicalName()),
                    PackageManager.GET_META_DATA).metaData;

            // A broadcast without a "msg" extra or with invalid JSON fails here in the same way.
            String msg = intent.getExtras().getString("msg");

            JSONObject data = new JSONObject(msg);

            String activity = meta_data.getString("activity");
            String small_icon = null;
            String large_icon = null;

            if (meta_data.containsKey("small_icon")) {
                small_icon = meta_data.getString("small_icon");
            }

            if (meta_data.containsKey("large_icon")) {
                large_icon = meta_data.getString("large_icon");
            }


            // local notifications always open the activity named in the manifest
            if (is_gcm && data.has("activity")) {
                activity = data.getString("activity");
            }

            // "icon" sets both icons first, and the specific keys then override it. For example,
            // icon "a" with large_icon "b" gives small "a" and large "b".
            if (data.has("icon"))
            {
                small_icon = data.getString("icon");
                large_icon = small_icon;
            }

            if (data.has("small_icon"))
            {
                small_icon = data.getString("small_icon");
            }

            if (data.has("large_icon"))
            {
                large_icon = data.getString("large_icon");
            }

            // Only lights by default; the payload can supply its own Notification.DEFAULT_* bit
            // mask.
            int defaults = Notification.DEFAULT_LIGHTS;
            if (data.has("defaults")) {
                defaults = data.getInt("defaults");
            }

            boolean auto_clear = true;
            if (data.has("auto_clear")) {
                auto_clear = data.getBoolean("auto_clear");
            }

            int id = NOTIFICATION_ID;
            if (data.has("notification_id")) {
                id = data.getInt("notification_id");
            }

            String badge_number = "";
            if (data.has("badge_number")) {
                // getString turns the integer sent by MabLocalPushNotification into text, which is
                // shown as content info.
                badge_number = data.getString("badge_number");
            }

            String deep_link = "";
            // Deep links are read only from GCM payloads, so local notifications always pass an
            // empty one.
            if (is_gcm && data.has("deep_link")) {
                deep_link = data.getString("deep_link");
            }

            // Title is required; without it a JSONException ends processing with no notification.
            String title = data.getString("title");

            String message = "";
            if (data.has("message")) {
                message = data.getString("message");
            } else if (data.has("loc")) {

                // "loc" names a string resource; "loc_args" supplies its format arguments
                String loc = data.getString("loc");
                // If no string resource has that name, getIdentifier returns 0 and the raw key is
                // shown as the message.
                message = loc;
                int loc_id = context.getResources().getIdentifier(loc, "string", context.getPackageName());
                if (loc_id != 0) {
                    if (data.has("loc_args")) {

                        JSONArray loc_args = data.getJSONArray("loc_args");
                        String[] args = new String[loc_args.length()];
                        for (int i = 0; i < loc_args.length(); i++) {
                            args[i] = loc_args.getString(i);
                        }

                        message = context.getResources().getString(loc_id, (Object[]) args);
                    } else {
                        message = context.getResources().getString(loc_id);
                    }

                }
            }


            MabLog.msg("MabPushNotificationReceiver OnPushRecieved.listenerCount() = " + OnPushRecieved.listenerCount());

            // MabPushNotifications detaches from this event while the app is paused. So a push
            // posts a notification while paused and goes straight to native code while resumed.
            if (OnPushRecieved.listenerCount() <= 0)
            {
                Class cls;
                Intent launch_intent;
                try
                {
                    cls = Class.forName(activity);
                    launch_intent = new Intent(context, cls);
                }
                catch(ClassNotFoundException e)
                {
                    MabLog.msg("MabPushNotificationReceiver Failed to find class for activity: " + activity + ", using getLaunchIntentForPackage instead");
                    // Falls back to the app's launcher activity when the named class cannot be
                    // loaded.
                    launch_intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                }

                if(!deep_link.isEmpty()) {
                    MabLog.msg("MabPushNotificationReceiver Deep link in push - " + deep_link);
                    launch_intent.setData(Uri.parse(deep_link));
                    launch_intent.setAction(Intent.ACTION_VIEW);
                }

                PendingIntent content_intent = PendingIntent.getActivity(context, 0, launch_intent, 0);

                // Build the notification:
                NotificationCompat.InboxStyle inbox_style = new NotificationCompat.InboxStyle();

                inbox_style.setSummaryText(message);

                // Earlier titles are added newest first, then the current title is saved at the
                // end. For example, stored [A, B] with new title C gives inbox lines B, A and
                // stores [A, B, C]. The inbox holds only earlier titles, never the current one.
                ArrayList<String> active_not_array = MabLocalPushNotification.GetActiveNotificationsPref(context);

                int num = active_not_array.size();
                // The first notification after the list is cleared has no earlier titles, so it is
                // posted without a summary.
                boolean is_group = active_not_array.size() > 0;
                while (num-- > 0)
                {
                    inbox_style.addLine(active_not_array.get(num));
                }
                active_not_array.add(title);

                MabLocalPushNotification.SetActiveNotificationsPref(context, active_not_array);

                NotificationCompat.Builder summary_builder = new NotificationCompat.Builder(context)
                        .setAutoCancel(auto_clear)
                        .setDefaults(defaults)
                        .setContentTitle(title)
                        .setStyle(inbox_style)
                        .setContentIntent(content_intent)
                        .setGroup("com.galvarex.bbl")
                        .setGroupSummary(true);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                        .setAutoCancel(auto_clear)
                        .setDefaults(defaults)
                        .setContentTitle(title)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(message))
                        .setContentText(message)
                        .setContentInfo(badge_number)
                        .setContentIntent(content_intent)
                        .setGroup("com.galvarex.bbl");


                // The small icon name is looked up among drawable resources; without a name,
                // neither builder gets a small icon.
                if (small_icon != null && !small_icon.isEmpty())
                {
                    int icon;
                    icon = context.getResources().getIdentifier(small_icon, "drawable", context.getPackageName());
                    summary_builder.setSmallIcon(icon);
                    builder.setSmallIcon(icon);
                }
                else
                {
                    MabLog.msg("MabPushNotificationReceiver A small icon must be specified in the AndroidManifest.xml or the notification will not be sent!!!");
                }

                if (large_icon != null && !large_icon.isEmpty())
                {
                    int icon;
                    icon = context.getResources().getIdentifier(large_icon, "drawable", context.getPackageName());
                    // A large icon is set only when the drawable exists.
                    if (icon != 0)
                    {
                        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), icon);
                        summary_builder.setLargeIcon(bitmap);
                        builder.setLargeIcon(bitmap);
                    }
                }

                if (data.has("sound")) {
                    // The sound is applied only to the single notification, never to the summary.
                    builder.setSound(new Uri.Builder().path(data.getString("sound")).build());
                }

                if (is_group)
                {
                    // Posting the summary always under id 0 means each grouped notification
                    // replaces the one summary.
                    notification_manager.notify(0, summary_builder.build());
                }

                // A notification with the same id replaces the earlier one instead of adding
                // another.
                notification_manager.notify(id, builder.build());

                MabLog.msg("MabPushNotificationReceiver Notification created");

            }
            else
            {
                // No notification is built in this path; listeners receive the deep link, which
                // may be empty.
                OnPushRecieved.trigger(deep_link);
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
            MabLog.msg("MabPushNotificationReceiver error:" + e.toString());
            return;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            MabLog.msg("MabPushNotificationReceiver error:" + e.toString());
            return;
        }
        catch (Exception e)
        {
            MabLog.msg("MabPushNotificationReceiver error:" + e.toString());
            return;
        }
        setResultCode(Activity.RESULT_OK);
    }
}
