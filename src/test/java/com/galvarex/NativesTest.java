/*
 * Calls the activity's engine-facing methods by name through Engine.nat, the way the engine would.
 * Each test starts its own SIFActivity with Engine.start(null) and sets up Robolectric's settings,
 * configuration, preferences, clipboard, backup and package-manager shadows. It then checks the
 * returned values and the intents the activity starts. The stored-values test destroys and
 * restarts the activity to show that the values persist.
 */
package com.galvarex;

import static com.galvarex.Engine.nat;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupManager;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import java.io.BufferedReader;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Device information, stored values, clipboard, share and URLs, all as the engine calls them. */
@RunWith(RobolectricTestRunner.class)
public class NativesTest {

    @Test
    public void systemInformationFillsSixteenSlotsInOrder() throws Exception {
        SIFActivity a = Engine.start(null);
        Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // The Android id feeds slots 9 and 10, where slot 9 is its SHA-1, and the ADB setting
        // feeds slot 15.
        Settings.Global.putInt(a.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        // The France locale makes slot 6 "FR".
        Locale.setDefault(Locale.FRANCE);
        // A zone where it is now 14:xx (or 15:xx), where a 12-hour pattern would write 02 (03).
        TimeZone zone = TimeZone.getDefault();
        int utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Worked example: at 09:xx UTC the zone becomes GMT+5, so local time is 14:xx; at 00:xx
        // UTC it becomes GMT+14.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 14 - utc)));
        SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        String t0 = f.format(new Date());
        String[] info = (String[]) nat("GetSystemInformation");
        String t1 = f.format(new Date());
        TimeZone.setDefault(zone);
        // The hour may roll over to 15 before `t0` is taken, and the minute may change during the
        // call, so slot 7 may match either `t0` or `t1`. The 24-hour pattern is what separates 14
        // from 02.
        assertTrue(t0.matches(".* 1[45]:..") && (info[7].equals(t0) || info[7].equals(t1)));
        // Normalising slot 7 lets the whole array be compared at once.
        info[7] = t0;
        String[] want = {System.getProperty("os.version"), Build.VERSION.INCREMENTAL, "" + Build.VERSION.SDK_INT,
                Build.DEVICE, Build.MODEL, Build.FINGERPRINT, "FR", t0, "1.0",
                LaunchTest.sha1("a1b2c3".getBytes()), "a1b2c3", Build.MANUFACTURER, Build.BRAND, Build.HARDWARE, Build.TAGS, "1"};
        // Expected values are trimmed, with nulls kept, to match how the activity reports each
        // slot.
        for (int i = 0; i < want.length; i++) want[i] = want[i] == null ? null : want[i].trim();
        assertEquals(Arrays.asList(want), Arrays.asList(info));
        assertEquals(Build.FINGERPRINT, nat("GetDeviceOdin1", new String(""))); // as JNI hands it over
        assertEquals(Build.FINGERPRINT, nat("GetDeviceOdin1", (Object) null));
    }

    @Test
    public void deviceHelpers() throws Exception {
        Engine.start(null);
        // Default qualifiers are not a tablet; large with hdpi is, but large with ldpi is not.
        assertEquals(false, nat("IsTablet"));
        RuntimeEnvironment.setQualifiers("+large-hdpi");
        assertEquals(true, nat("IsTablet"));
        RuntimeEnvironment.setQualifiers("+large-ldpi");
        assertEquals(false, nat("IsTablet"));
        try (BufferedReader r = new BufferedReader(new FileReader("/proc/meminfo"))) {
            // The first line of /proc/meminfo is MemTotal in kB, and stripping the non-digits
            // leaves just the number, compared against 800000.
            long kb = Long.parseLong(r.readLine().replaceAll("\\D", ""));
            assertEquals(kb < 800000, nat("IsLowMemory"));
            int fds = new java.io.File("/proc/self/fd").list().length;
            for (int i = 0; i < 20; i++) nat("IsLowMemory");
            // Twenty calls may leave at most nine extra descriptors open, so the lookup must not
            // keep its file open.
            assertTrue(new java.io.File("/proc/self/fd").list().length < fds + 10);
        }
        Locale.setDefault(Locale.GERMANY);
        // Only the language code comes back, not the country.
        assertEquals("de", nat("GetDefaultLocale"));
        double up = (Double) nat("GetUptimeSeconds");
        SystemClock.sleep(1500);
        // SystemClock.sleep advances Robolectric's clock by exactly 1.5 s, so the uptime must rise
        // by that amount within 1e-9.
        assertEquals(up + 1.5, (Double) nat("GetUptimeSeconds"), 1e-9);
        String id = (String) nat("GetAdvertisingId");
        assertEquals(id, UUID.fromString(id).toString());
        // The id is a canonical UUID and stays the same on a second call.
        assertEquals(id, nat("GetAdvertisingId"));
        assertEquals(true, nat("IsAdvertisingTrackingEnabled"));
        Engine.ctl.get().getSharedPreferences("gms.adid", 0).edit().putString("id", new String("")).commit();
        // An empty stored id counts as none.
        assertEquals("NOADID", nat("GetAdvertisingId"));
        Engine.ctl.pause().stop().destroy(); // no activity: the lookup fails
        assertEquals("NOADID", nat("GetAdvertisingId"));
        assertEquals(false, nat("IsAdvertisingTrackingEnabled"));
        String[] info = (String[]) nat("GetSystemInformation");
        // Without an activity, slot 9 falls back to the build fingerprint, slot 10 to null and
        // slot 15 to "0".
        assertEquals(Arrays.asList(Build.FINGERPRINT.trim(), null, "0"), Arrays.asList(info[9], info[10], info[15]));
    }

    static List<Object> stored() throws Exception {
        // Each key is read back with the type it was written with.
        return Arrays.asList(nat("GetStoredInt", "i"), nat("GetStoredFloat", "f"), nat("GetStoredBool", "b"),
                nat("GetStoredString", "s"), nat("GetStoredLongLong", "l"));
    }

    @Test
    public void storedValuesRoundTripAndSurviveANewActivity() throws Exception {
        SIFActivity a = Engine.start(null);
        nat("SetStoredInt", "i", 7);
        nat("SetStoredFloat", "f", 2.5f);
        nat("SetStoredBool", "b", true);
        nat("SetStoredString", "s", "hi");
        nat("SetStoredLongLong", "l", 1L << 40);
        nat("BackupStoredValues");
        // A single backup call gives exactly one data-changed notice.
        assertEquals(1, shadowOf(new BackupManager(a)).getDataChangedCount());
        Engine.ctl.pause().stop().destroy();
        Engine.start(null);
        assertEquals(Arrays.asList(7, 2.5f, true, "hi", 1L << 40), stored());
        for (String k : new String[] {"i", "f", "b", "s", "l"}) nat("RemoveStoredValue", k);
        // Once removed, each getter returns its type's default: 0, 0f, false, "" and 0L.
        assertEquals(Arrays.asList(0, 0f, false, "", 0L), stored());
    }

    static void started(SIFActivity a, String url) {
        // Each call takes the next queued start, so calls pair up with starts in order.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(url, i.getDataString());
    }

    @Test
    public void clipboardShareAndUrls() throws Exception {
        SIFActivity a = Engine.start(null);
        // An empty clipboard yields "" rather than null.
        assertEquals("", nat("GetClipboardContents"));
        ClipData clip = ClipData.newPlainText("l", "first");
        clip.addItem(new ClipData.Item("second"));
        a.getClipboardManager().setPrimaryClip(clip);
        // Only the first item of the clip is returned.
        assertEquals("first", nat("GetClipboardContents"));

        nat("ShareText", "hello");
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT));

        nat("OpenURL", "http://a.example/x");
        started(a, "http://a.example/x");
        MabActivity.upgradeURL = null;
        nat("OpenUpgradeURL");
        MabActivity.upgradeURL = new String(""); // as the engine sets it
        nat("OpenUpgradeURL");
        // Neither the null nor the empty upgrade URL started an activity.
        assertNull(shadowOf(a).getNextStartedActivity());
        MabActivity.upgradeURL = "market://details?id=com.galvarex.bbl";
        nat("OpenUpgradeURL");
        started(a, MabActivity.upgradeURL);
        MabActivity.upgradeURL = null;

        SIFWebBrowse browse = new SIFWebBrowse();
        String url = "http://b.example/";
        assertFalse(browse.CanOpenURL(url));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.browser";
        browser.activityInfo.name = "org.browser.Main";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);
        // CanOpenURL becomes true only after the package manager resolves a VIEW intent for that
        // exact URL.
        assertTrue(browse.CanOpenURL(url));
        browse.LaunchWebBrowserWithURL(url);
        started(a, url);
    }
}
