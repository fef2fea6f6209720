/*
 * Drives SIFActivity's start through its side paths around unpacking the expansion file into
 * pkcmn.pak: no expansion file, unpacking switched off in metadata, an output that already matches
 * its stored SHA-1, unmounted or full storage, a failed write, and progress reporting. Each test
 * prepares storage and files through LaunchTest, launches, idles, then checks the content layout,
 * the error dialog's message and buttons, or whether the activity is finishing. The act, ctl and
 * calls fields are inherited from Engine; launch() sets act, which dialog() then reads.
 */
package com.galvarex;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.galvarex.MabCore.R;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Branches of the start (the main path is LaunchTest). */
public class StartBranchesTest extends Engine {
    final Context app = RuntimeEnvironment.getApplication();

    SIFActivity launch() {
        act = LaunchTest.launch().get();
        idle();
        return act;
    }

    /** The error dialog once shown, checked for its message. */
    AlertDialog dialog(int message) throws Exception {
        // Waits because the dialog can appear only after looper work has run; a null content
        // layout then confirms the error stopped the start before any layout was set.
        LaunchTest.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(message), shadowOf(d).getMessage().toString());
        assertNull(act.getContentLayout());
        return d;
    }

    /**
     * Both pkcmn.pak and its .sha1 companion are expected in the app's external files directory.
     */
    File out(String name) { return new File(app.getExternalFilesDir(null), name); }

    @Test public void missingExpansionFileIsRefusedAndFinishes() throws Exception {
        LaunchTest.mountStorage(1 << 16);
        launch();
        // Storage is mounted but no expansion file was put, so the start finishes the activity
        // with no content.
        assertTrue(act.isFinishing());
        assertNull(act.getContentLayout());
    }

    @Test public void decompressionOffStartsAtOnce() throws Exception {
        android.os.Bundle meta = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        // The flag is restored in finally, so it is true again whatever launch does.
        meta.putBoolean("enable_pkcmn_decompression", false);
        try {
            LaunchTest.putExpansionFile(new byte[9]);
            launch();
        } finally {
            meta.putBoolean("enable_pkcmn_decompression", true);
        }
        assertTrue(act.mGLView.isShown());
        // Storage is never mounted here, yet the start still reaches the engine, so this path
        // needs no storage check.
        assertEquals("[init, 3]", calls.get(0));
        assertFalse(out("pkcmn.pak").exists());
    }

    @Test public void upToDateFilesAreNotExtractedAgain() throws Exception {
        LaunchTest.mountStorage(1 << 16);
        byte[] pak = "pak data".getBytes();
        LaunchTest.putExpansionFile(pak);
        // The existing pkcmn.pak holds zeros of the right length while the .sha1 file holds the
        // hash of the real data; zeros still being there at the end shows the stored hash was
        // trusted and nothing was rewritten.
        Files.write(out("pkcmn.pak").toPath(), new byte[pak.length]);
        Files.write(out("pkcmn.pak.sha1").toPath(), LaunchTest.sha1(pak).getBytes());
        launch();
        assertNotNull(act.getContentLayout());
        assertArrayEquals(new byte[pak.length], Files.readAllBytes(out("pkcmn.pak").toPath()));
    }

    @Test public void unmountedStorageShowsErrorAndRetryChecksAgain() throws Exception {
        LaunchTest.putExpansionFile(new byte[9]);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        launch();
        AlertDialog d = dialog(R.string.decompress_sdcard_unavailable);
        // Storage is mounted only after the error appears, so the positive button must check
        // again; the extraction then writes all 9 bytes and the activity stays open.
        LaunchTest.mountStorage(1 << 16);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LaunchTest.idleUntil(() -> act.getContentLayout() != null);
        assertEquals(9, out("pkcmn.pak").length());
        assertFalse(act.isFinishing());
    }

    @Test public void errorDialogOutlivesARecreatedActivity() throws Exception {
        LaunchTest.putExpansionFile(new byte[9]);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        ctl = LaunchTest.launch();
        idle();
        // The dialog is looked up after recreation, and its retry must reach the new act;
        // afterwards no dialog shown by either instance is still showing.
        act = ctl.recreate().get();
        idle();
        AlertDialog d = dialog(R.string.decompress_sdcard_unavailable);
        LaunchTest.mountStorage(1 << 16);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LaunchTest.idleUntil(() -> act.getContentLayout() != null);
        for (android.app.Dialog x : ShadowDialog.getShownDialogs()) assertFalse(x.isShowing());
    }

    @Test public void fullStorageShowsErrorAndCancelFinishes() throws Exception {
        LaunchTest.putExpansionFile(new byte[9]);
        LaunchTest.mountStorage(0);
        launch();
        // With 0 passed to mountStorage the start reports a full card, and the negative button
        // finishes the activity.
        dialog(R.string.decompress_sdcard_full).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(act.isFinishing());
    }

    @Test public void failedExtractionShowsErrorAndBackFinishes() throws Exception {
        LaunchTest.mountStorage(1 << 16);
        LaunchTest.putExpansionFile(new byte[9]);
        // pkcmn.pak is a link into a missing folder: nothing to remove, but it cannot be written
        Files.createSymbolicLink(out("pkcmn.pak").toPath(), out("missing/pak").toPath());
        launch();
        // Back finishes the activity here, unlike the engine dialogs in UiTest, which stay up on
        // back.
        dialog(R.string.decompress_failed).onBackPressed();
        idle();
        assertTrue(act.isFinishing());
    }

    @Test public void progressFollowsBytesExtracted() throws Exception {
        List<Runnable> tasks = new ArrayList<>();
        // Background tasks are captured rather than run, so the test starts the extraction itself
        // and steps the main looper one task at a time, seeing each update.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        LaunchTest.mountStorage(1 << 16);
        LaunchTest.putExpansionFile(new byte[150000]);
        launch();
        TextView text = act.findViewById(R.id.com_galvarex_mabcore_decompress_percentageText);
        ProgressBar bar = act.findViewById(R.id.com_galvarex_mabcore_decompress_progressBar);
        assertTrue(bar.isIndeterminate());
        tasks.get(0).run();
        List<String> seen = new ArrayList<>();
        while (act.getContentLayout() == null) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            String s = text.getText() + " " + bar.getProgress() + "/" + bar.getMax();
            if (!bar.isIndeterminate() && !seen.contains(s)) seen.add(s);
        }
        // The max is 150040, which is 40 more than the 150000 bytes put; updates come at 65536 and
        // 131072, then at 150000 and 150040. Percentages are truncated: 65536*100/150040 is 43.68,
        // shown as 43; 150000*100/150040 is 99.97, shown as 99.
        assertEquals(asList("43% 65536/150040", "87% 131072/150040", "99% 150000/150040", "100% 150040/150040"), seen);
    }
}
