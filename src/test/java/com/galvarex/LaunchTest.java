/*
 * Builds just enough of a device for SIFActivity to start: mounted external storage with a set
 * number of free blocks, and a zipped expansion file that holds the data file and its SHA-1. The
 * test launches the activity with a launcher intent, idles the main looper until the content
 * layout exists, prints the view tree, and checks that the data file was unpacked at its full
 * size. The helpers are public or package-level statics so other tests can reuse them; the
 * notification tests call `idleUntil` and the natives test calls `sha1`.
 */
package com.galvarex;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The start: plays only the host's and the device's part (mounted storage with free space, this
 * version's main expansion file in the OBB folder), launches SIFActivity as the launcher does and
 * prints the log and the view tree once StartApplication has built the layout.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /** Puts main.1.com.galvarex.bbl.obb, holding pkcmn.pak and its .sha1, in the OBB folder. */
    public static File putExpansionFile(byte[] pak) throws Exception {
        // An external storage directory is registered before the OBB folder is looked up.
        ShadowEnvironment.addExternalDir("sdcard");
        File obb = RuntimeEnvironment.getApplication().getObbDir();
        File main = new File(obb, "main.1.com.galvarex.bbl.obb");
        // Closing the stream through try-with-resources writes the zip's central directory;
        // without it the archive could not be read back.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(main))) {
            zip.putNextEntry(new ZipEntry("pkcmn.pak"));
            zip.write(pak);
            zip.putNextEntry(new ZipEntry("pkcmn.pak.sha1"));
            // The checksum entry holds the lowercase hex digest as ASCII text.
            zip.write(sha1(pak).getBytes("US-ASCII"));
        }
        return main;
    }

    static String sha1(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("SHA-1").digest(data)) {
            // %02x formats each signed byte as its unsigned value in two digits, e.g. byte -1
            // gives "ff" and 10 gives "0a".
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public static void mountStorage(long freeBlocks) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File out = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // Registers 1 << 20 total blocks, with free and available both set to `freeBlocks`; the
        // int cast truncates counts above Integer.MAX_VALUE.
        ShadowStatFs.registerStats(out, 1 << 20, (int) freeBlocks, (int) freeBlocks);
    }

    /** Idles the main looper until the condition holds (AsyncTask work runs on other threads). */
    public static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Gives up after 500 rounds of idling plus 10 ms, roughly five seconds, without failing;
        // the caller's assertions catch a condition that never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle runs tasks posted after the final check, or the only one when the
        // condition held from the start.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** How many of this process's open file descriptors are on this file (Linux's /proc). */
    public static long openFiles(File f) {
        File[] fds = new File("/proc/self/fd").listFiles();
        return java.util.Arrays.stream(fds).filter(d -> {
            // Each fd entry resolves to its target through the canonical path; an entry that
            // cannot be resolved counts as no match.
            try { return d.getCanonicalPath().equals(f.getCanonicalPath()); } catch (java.io.IOException e) { return false; }
        }).count();
    }

    public static ActivityController<SIFActivity> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.galvarex.bbl", SIFActivity.class.getName());
        // setup() takes the activity through create, start, resume and becoming visible.
        return Robolectric.buildActivity(SIFActivity.class, intent).setup();
    }

    static void printTree(View view, String indent) {
        System.out.println(indent + view.getClass().getName());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTree(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    @Test
    public void startsThroughExpansionAndDecompression() throws Exception {
        ShadowLog.stream = System.out;
        mountStorage(1 << 16);
        // Seed 1 makes the 200 KiB of random bytes the same on every run.
        byte[] pak = new byte[200 * 1024];
        new java.util.Random(1).nextBytes(pak);
        putExpansionFile(pak);

        final SIFActivity activity = launch().get();
        // The layout is built after work off the main thread, so setup() alone does not produce
        // it.
        idleUntil(() -> activity.getContentLayout() != null);

        printTree(activity.getWindow().getDecorView(), "");
        assertNotNull(activity.getContentLayout());
        assertTrue(activity.getContentLayout().isShown());
        assertTrue(activity.mGLView.isShown());
        File out = new File(activity.getExternalFilesDir(null), "pkcmn.pak");
        // The unpacked file must match the packed data's length.
        assertTrue(out.isFile() && out.length() == pak.length);
    }
}
