/*
 * Robolectric tests for SaveRecoverer, which reads two save files from the app's files folder, and
 * for SIFSocialShare's picture and text shares through SIFActivity. The Share shadow records each
 * screenshot's outcome with its handle. The test awaits entries such as "[complete, 11]". Picture
 * shares need rendered frames, so drive calls the renderer's onDrawFrame with a proxied GL10 whose
 * pixel read-back fills the frame with one colour. The tests then check the chooser intent, the
 * app that resolves it and the JPEG written to the stored image URI.
 */
package com.galvarex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.galvarex.readSave.SaveRecoverer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.util.*;
import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

/** Save recovery from the files folder; picture and text shares through SIFActivity. */
@Config(shadows = SaveAndShareTest.Share.class)
public class SaveAndShareTest extends Engine {

    @Implements(SIFSocialShare.class)
    public static class Share {
        @Implementation protected void OnScreenshotComplete(long o) { rec("complete", o); }
        @Implementation protected void OnScreenshotFailed(long o) { rec("failed", o); }
    }

    @Test public void recoversTheSaveFiles() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        SaveRecoverer r = new SaveRecoverer(RuntimeEnvironment.getApplication());
        // With neither file present, both found checks are false and both getters return null.
        assertFalse(r.saveFileFound());
        assertFalse(r.pcubedSaveFileFound());
        assertNull(r.getSaveFile());
        assertNull(r.getPcubedSaveFile());
        byte[] a = new byte[3000], b = new byte[700];
        // Fixed seeds make the random contents the same on every run.
        new Random(2).nextBytes(a);
        new Random(3).nextBytes(b);
        Files.write(new File(dir, "pcubed.storage").toPath(), a);
        Files.write(new File(dir, "pcubed_storage_BBL.db").toPath(), b);
        assertTrue(r.saveFileFound());
        assertTrue(r.pcubedSaveFileFound());
        assertArrayEquals(a, r.getSaveFile());
        assertArrayEquals(b, r.getPcubedSaveFile());
        // Zero open handles on either file after the reads: the recoverer holds no stream on them.
        assertEquals(0, LaunchTest.openFiles(new File(dir, "pcubed.storage")) + LaunchTest.openFiles(new File(dir, "pcubed_storage_BBL.db")));
    }

    /** A GL10 whose read-back fills the frame with one colour. */
    static final GL10 GL = (GL10) java.lang.reflect.Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (p, m, a) -> {
        // In glReadPixels(x, y, width, height, format, type, pixels) the buffer is argument 6.
        // array() needs a buffer with a backing array, and every pixel becomes the same ARGB
        // value.
        if (m.getName().equals("glReadPixels")) java.util.Arrays.fill(((IntBuffer) a[6]).array(), 0xff3366cc);
        return null;
    });

    /** The splash and init frames, so that later frames leave the renderer's state to takeScreenshot. */
    SIFActivity started() throws Exception {
        start();
        act.mGLView.mRenderer.onDrawFrame(GL);
        act.mGLView.mRenderer.onDrawFrame(GL);
        return act;
    }

    /** Renders frames as the GL thread would until the share has reached its end. */
    static void drive(SIFActivity activity) throws Exception {
        ShadowActivity sa = shadowOf(activity);
        // Stops after 300 frames, after a recorded failure, or once an activity started for result
        // is queued. peek does not consume it, so the test can take it afterwards.
        for (int i = 0; i < 300 && !calls.toString().contains("failed") && sa.peekNextStartedActivityForResult() == null; i++) {
            activity.mGLView.mRenderer.onDrawFrame(GL);
            // Called with a condition that holds at once, between frames.
            LaunchTest.idleUntil(() -> true);
        }
    }

    /** Puts a text share app and a picture share app on the device. */
    static void shareApps(Activity activity) throws Exception {
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        for (String type : new String[] {"text/plain", "image/*"}) {
            ComponentName c = new ComponentName("org." + type.substring(0, 4), "org.Share");
            pm.addActivityIfNotPresent(c);
            IntentFilter f = new IntentFilter(Intent.ACTION_SEND);
            f.addDataType(type);
            pm.addIntentFilterForActivity(c, f);
        }
    }

    /** The one share app that takes the chooser's intent. */
    static String taker(Activity a, Intent chooser) {
        List<ResolveInfo> r = a.getPackageManager().queryIntentActivities(chooser.getParcelableExtra(Intent.EXTRA_INTENT), 0);
        // Exactly one app must accept the chooser's inner intent, which tells the image and text
        // shares apart.
        assertEquals(1, r.size());
        return r.get(0).activityInfo.packageName;
    }

    @Test public void sharesAScreenshotAndAPost() throws Exception {
        SIFActivity activity = started();
        shareApps(activity);
        SIFSocialShare share = new SIFSocialShare(11);
        share.setLandscape(true);
        // With landscape set, the 40 by 20 size comes out as a JPEG 20 wide and 40 high, as the
        // decode below checks.
        share.setScreenhotSize(0, 0, 40, 20);
        Uri stored = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Bytes written to the image URI ending in /1 land in jpeg; the test expects the share to
        // store its picture at that URI.
        shadowOf(activity.getContentResolver()).registerOutputStream(stored, jpeg);
        share.sharePicture("Share via", "My team", "Look at this", "https://example.org/bbl");
        drive(activity);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SIFSocialShare.SHARE_PHOTO_REQUEST, started.requestCode);
        Intent chooser = started.intent, inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE).toString());
        assertEquals("image/jpeg", inner.getType());
        assertEquals("My team", inner.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text is the message, a space and the link.
        assertEquals("Look at this https://example.org/bbl", inner.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(stored, inner.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("org.imag", taker(activity, chooser));
        Bitmap shot = BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size());
        assertEquals(20, shot.getWidth());
        assertEquals(40, shot.getHeight());
        // Completion is not reported while the chooser is still open. Even a cancelled result then
        // reports it, as the await shows.
        assertFalse(calls.contains("[complete, 11]"));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        await("[complete, 11]");

        share.sharePost("Tell friends", "My team", "Join me", "https://example.org/bbl");
        // A text share is started with startActivity, not for result, so it is read with
        // getNextStartedActivity.
        chooser = shadowOf(activity).getNextStartedActivity();
        inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Tell friends", chooser.getStringExtra(Intent.EXTRA_TITLE).toString());
        assertEquals("Join me https://example.org/bbl", inner.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("My team", inner.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("org.text", taker(activity, chooser));
    }

    @Test public void reportsAScreenshotThatCannotBeStored() throws Exception {
        SIFActivity activity = started();
        // Opening a stream to the image URI throws, so storing the screenshot fails.
        shadowOf(activity.getContentResolver()).registerOutputStreamSupplier(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), () -> {
            throw new IllegalStateException("storage full");
        });
        new SIFSocialShare(12).sharePicture("Share via", "t", "m", "https://example.org/bbl");
        drive(activity);
        await("[failed, 12]");
        // A failed screenshot starts no chooser.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
