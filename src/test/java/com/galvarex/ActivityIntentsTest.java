/*
 * Drives SIFActivity under Robolectric, with the Act shadow recording the native calls, and
 * asserts on what the engine receives. permissionFlow checks the request code and permission, how
 * grant results become the boolean passed on, and the round trip through the app-details settings
 * screen. deepLinkReachesTheEngineOnce checks that a VIEW intent's URL is delivered once across a
 * stop and restart, and settingsScreen checks the preference screen's title.
 */
package com.galvarex;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static com.galvarex.Engine.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import com.galvarex.bbl.BBLSettingsActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The storage permission flow, deep links, the settings screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Engine.Act.class)
public class ActivityIntentsTest {
    static final String W = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

    @Test
    public void permissionFlow() throws Exception {
        SIFActivity a = Engine.start(null);
        a.RequestPermissions();
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        assertEquals(0, r.requestCode);
        assertArrayEquals(new String[] {W}, r.requestedPermissions);
        // A result counts as granted only when every entry is granted: one grant gives true, a
        // grant plus a denial gives false, and an empty result gives false.
        a.onRequestPermissionsResult(0, r.requestedPermissions, new int[] {PERMISSION_GRANTED});
        await("[perm, true]");
        a.onRequestPermissionsResult(0, new String[] {W, W}, new int[] {PERMISSION_GRANTED, PERMISSION_DENIED});
        await("[perm, false]");
        a.onRequestPermissionsResult(0, new String[0], new int[0]); // cancelled
        await("[perm, false]");
        // A result carrying request code 1 reaches the engine not at all, so the list is still
        // empty after the flush.
        a.onRequestPermissionsResult(1, r.requestedPermissions, new int[] {PERMISSION_GRANTED});
        Engine.flush();
        assertTrue(Engine.calls.toString(), Engine.calls.isEmpty());

        a.CheckPermissions();
        await("[perm, false]");
        a.OpenSettings();
        Intent settings = shadowOf(a).peekNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.galvarex.bbl", settings.getDataString());
        assertEquals(0, settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK); // else the result comes at once
        // The permission is granted before the settings result is delivered, so the check made on
        // return reports true.
        shadowOf(a.getApplication()).grantPermissions(W);
        shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
        await("[perm, true]");

        // In these two cases AlwaysDeny returns the opposite of
        // shouldShowRequestPermissionRationale.
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(W, true);
        assertFalse(a.AlwaysDeny());
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(W, false);
        assertTrue(a.AlwaysDeny());
    }

    @Test
    public void deepLinkReachesTheEngineOnce() throws Exception {
        Engine.start(new Intent(Intent.ACTION_VIEW, Uri.parse("bbl://open/level?id=3")));
        await("[url, bbl://open/level?id=3, , ]");
        Engine.ctl.pause().stop().restart().resume(); // back from another app: the link is not sent again
        Engine.flush();
        assertFalse(Engine.calls.toString(), Engine.calls.toString().contains("url"));
    }

    @Test
    public void settingsScreen() {
        BBLSettingsActivity s = Robolectric.buildActivity(BBLSettingsActivity.class).setup().get();
        assertEquals(s.getString(com.galvarex.bbl.R.string.settings), s.getPreferenceScreen().getTitle());
    }
}
