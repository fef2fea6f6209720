/*
 * Drives local and push notifications through Robolectric's alarm and notification-manager
 * shadows. The `Push` shadow replaces the two MabPushNotifications callbacks so they record into
 * `calls`. On the local path, `submit` schedules an RTC alarm whose intent carries the
 * notification as JSON under "msg", and `fire` delivers the last alarm and idles the looper so the
 * receiver posts the notification. On the push path, `gcm` broadcasts a RECEIVE intent with the
 * message to the app's package. `started` must run first, since it sets the `alarms` and `posted`
 * fields that the other helpers read.
 */
package com.galvarex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.*;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** Local notifications (alarm → MabPushNotificationReceiver → notification), push registration and receipt. */
@Config(shadows = NotificationsTest.Push.class)
public class NotificationsTest extends Engine {

    @Implements(MabPushNotifications.class)
    public static class Push {
        /**
         * Robolectric runs these bodies in place of the shadowed methods, so registrations and
         * pushes turn into recorded calls.
         */
        @Implementation protected void nativeOnDeviceRegistration(long t, String id) { rec("registered", t, id); }
        @Implementation protected void nativeOnPushRecieved(long t, String link) { rec("push", t, link); }
    }

    ShadowAlarmManager alarms;
    ShadowNotificationManager posted;

    void started() throws Exception {
        start();
        alarms = shadowOf((AlarmManager) act.getSystemService(Context.ALARM_SERVICE));
        posted = shadowOf((NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    MabLocalPushNotification submit(String title, int id) {
        MabLocalPushNotification n = new MabLocalPushNotification();
        // The alarm is set about one minute ahead; the test accepts a trigger within 5 s of now
        // plus 60000 ms.
        n.SetTime(60000);
        n.SetContent(title, "Tip-off in an hour", id);
        n.SetBadgeNumber(3);
        n.SetSoundPath("whistle");
        n.Submit();
        return n;
    }

    /** Fires the last scheduled alarm as AlarmManager would. */
    void fire() throws Exception {
        List<ShadowAlarmManager.ScheduledAlarm> all = alarms.getScheduledAlarms();
        // Taking the last alarm means the most recent `submit` is the one delivered.
        alarms.fireAlarm(all.get(all.size() - 1));
        // The condition holds at once, so this amounts to a single idle of the main looper.
        LaunchTest.idleUntil(() -> true);
    }

    void gcm(String json) throws Exception {
        act.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(act.getPackageName()).putExtra("msg", json));
        LaunchTest.idleUntil(() -> true);
    }

    static String text(Notification n, String key) {
        CharSequence s = n.extras.getCharSequence(key);
        // A missing extra comes back as null instead of throwing.
        return s == null ? null : s.toString();
    }

    @Test public void localNotificationIsScheduledAndPosted() throws Exception {
        started();
        long now = System.currentTimeMillis();
        submit("Derby", 42);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertTrue(Math.abs(alarm.getTriggerAtMs() - now - 60000) < 5000);
        JSONObject json = new JSONObject(shadowOf(alarm.operation).getSavedIntent().getStringExtra("msg"));
        // The title in the payload already carries the appended suffix that later appears on the
        // posted notification.
        assertEquals("{\"title\":\"Derby \uD83C\uDFC0\",\"message\":\"Tip-off in an hour\",\"notification_id\":42,\"badge_number\":3,\"sound\":\"whistle\"}", json.toString());
        fire();
        assertEquals(1, posted.size());
        Notification n = posted.getNotification(42);
        assertEquals("Derby \uD83C\uDFC0", text(n, Notification.EXTRA_TITLE));
        assertEquals("Tip-off in an hour", text(n, Notification.EXTRA_TEXT));
        assertEquals("3", text(n, Notification.EXTRA_INFO_TEXT));
        assertEquals(com.galvarex.bbl.R.drawable.notification_small, n.getSmallIcon().getResId());
        assertNotNull(n.getLargeIcon());
        assertEquals(Uri.parse("whistle"), n.sound);
        // Tapping the notification opens SIFActivity.
        assertEquals(SIFActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test public void groupSummaryCancelAndClearOnResume() throws Exception {
        started();
        submit("Derby", 42);
        fire();
        submit("Final", 43);
        fire();
        // Two notifications plus one group summary, which is posted under id 0.
        assertEquals(3, posted.size());
        Notification summary = posted.getNotification(0);
        assertTrue((summary.flags & Notification.FLAG_GROUP_SUMMARY) != 0);
        // The summary lists each title as a line, with the first one first.
        assertEquals("Derby \uD83C\uDFC0", summary.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[0].toString());
        assertEquals("Final \uD83C\uDFC0", text(posted.getNotification(43), Notification.EXTRA_TITLE));

        MabLocalPushNotification third = submit("Replay", 44);
        submit("Awards", 45);
        third.Cancel();
        // Cancelling 44 leaves only the alarm for 45, since the fired alarms are no longer
        // scheduled.
        assertEquals(1, alarms.getScheduledAlarms().size());
        // The alarm's data URI carries the notification id, which is what tells one alarm intent
        // from another.
        assertEquals(Uri.parse("galvarex://notify?notificationId=45"), shadowOf(alarms.getScheduledAlarms().get(0).operation).getSavedIntent().getData());
        ctl.pause().resume();
        // Resuming clears both the posted notifications and the stored list of active ones.
        assertEquals(0, posted.size());
        assertTrue(MabLocalPushNotification.GetActiveNotificationsPref(act).isEmpty());

        gcm("{\"title\":\"Cup\",\"loc\":\"push_challenge\",\"loc_args\":[\"Ann\"],\"notification_id\":7}");
        // A "loc" key with "loc_args" builds the text from a resource, putting the argument in the
        // placeholder.
        assertEquals("Ann challenged you to a match", text(posted.getNotification(7), Notification.EXTRA_TEXT));
    }

    @Test public void registersAndReceivesPushes() throws Exception {
        started();
        MabPushNotifications push = new MabPushNotifications(9, "4711");
        try {
            java.lang.reflect.Method register = MabPushNotifications.class.getDeclaredMethod("Register");
            register.setAccessible(true);
            // Register is not public, so it is called through reflection.
            register.invoke(push);
            // The expected id is whatever GCM's register returns for the same sender.
            await("[registered, 9, " + GoogleCloudMessaging.getInstance(act).register("4711") + "]");

            String msg = "{\"title\":\"Cup\",\"message\":\"Final tonight\",\"deep_link\":\"bbl://cup\"}";
            gcm(msg);
            await("[push, 9, bbl://cup]");
            // While the app is resumed, the push goes to the engine and nothing is posted.
            assertEquals(0, posted.size());

            ctl.pause();
            gcm(msg);
            // While paused, the push is posted under the receiver's fixed id instead, and tapping
            // it opens the deep link.
            Notification n = posted.getNotification(MabPushNotificationReceiver.NOTIFICATION_ID);
            Intent open = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(Intent.ACTION_VIEW, open.getAction());
            assertEquals(Uri.parse("bbl://cup"), open.getData());
            assertEquals("Final tonight", text(n, Notification.EXTRA_TEXT));
            flush();
            // Nothing about the paused push is forwarded to the engine, even after a flush.
            assertFalse(calls.toString().contains("push"));
            push.Destroy(); // the engine lets go: no push reaches it after the next resume
            ctl.resume();
            gcm(msg);
            flush();
            assertFalse(calls.toString().contains("push"));
        } finally {
            // Removing the handlers by name covers a failure that happens before Destroy, so they
            // cannot fire in other tests.
            MabPushNotificationReceiver.OnPushRecieved.remove(push, "OnPushRecieved");
            MabActivity.OnPause.remove(push, "OnPause");
            MabActivity.OnResume.remove(push, "OnResume");
        }
    }
}
