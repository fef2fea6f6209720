/*
 * Launches SIFActivity under Robolectric with shadows that replace the native callbacks of the
 * Chartboost, Applifier, SponsorPay and Kiip wrappers, and also MabRenderer's back-button hook.
 * Each shadow appends a tagged string to one shared list. Each test drives its wrapper through its
 * public calls and through the SDK callbacks, then compares the ordered list. Setup clears the
 * list, mounts storage, places an expansion file and launches the activity before any test step,
 * and waits for the GL view to exist.
 */
package com.galvarex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import java.io.EOFException;
import java.lang.reflect.Constructor;
import java.util.*;
import me.kiip.sdk.Kiip;
import me.kiip.sdk.KiipFragmentCompat;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Chartboost, Applifier, SponsorPay and Kiip as the engine drives them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SIFAdNetworksTest.Engine.class, SIFAdNetworksTest.Chartboost.class, SIFAdNetworksTest.Applifier.class,
        SIFAdNetworksTest.SponsorPay.class, SIFAdNetworksTest.KiipNative.class})
public class SIFAdNetworksTest {
    // Synchronized because the render thread appends while the test thread reads. Each entry ends
    // with the long handed to the wrapper's constructor, so "closed1" comes from Chartboost and
    // "closed2" from Applifier.
    static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    // A "back" entry marks a back press that the activity passed on to the engine instead of
    // letting an ad take it.
    @Implements(MabRenderer.class) public static class Engine {
        @Implementation protected static void nativeOnBackButtonPressed() { calls.add("back"); }
    }
    @Implements(SIFChartboostInterstitialProvider.class) public static class Chartboost {
        @Implementation protected void nativeInterstitialCached(long p) { calls.add("cached" + p); }
        @Implementation protected void nativeInterstitialFailed(long p) { calls.add("failed" + p); }
        @Implementation protected void nativeInterstitialShown(long p) { calls.add("shown" + p); }
        @Implementation protected void nativeInterstitialClicked(long p) { calls.add("clicked" + p); }
        @Implementation protected void nativeInterstitialClosed(long p) { calls.add("closed" + p); }
    }
    @Implements(SIFApplifierManager.class) public static class Applifier {
        @Implementation protected void nativeApplifierImpactOpened(long p) { calls.add("opened" + p); }
        @Implementation protected void nativeApplifierImpactVideoCompleted(long p, String item) { calls.add("completed " + item); }
        @Implementation protected void nativeApplifierImpactClosed(long p) { calls.add("closed" + p); }
    }
    @Implements(SIFSponsorPay.class) public static class SponsorPay {
        @Implementation protected static void nativeRewardReceived(long p) { calls.add("reward" + p); }
        @Implementation protected static void nativeVideoClosed(long p) { calls.add("closed" + p); }
    }
    @Implements(SIFKiip.class) public static class KiipNative {
        @Implementation protected void nativeKiipRewardReceived(long p, String content, int n) { calls.add("kiip" + p + " " + content + " " + n); }
    }

    ActivityController<SIFActivity> controller;
    SIFActivity activity;

    // Storage and the expansion file have to be in place before launch, and the tests need
    // mGLView, so setup waits for it.
    @Before public void launch() throws Exception {
        calls.clear();
        LaunchTest.mountStorage(1 << 16);
        LaunchTest.putExpansionFile(new byte[64]);
        controller = LaunchTest.launch();
        activity = controller.get();
        LaunchTest.idleUntil(() -> activity.mGLView != null);
    }

    // Runs every task queued on the main looper, where the SDK callbacks are posted.
    static void idle() { shadowOf(android.os.Looper.getMainLooper()).idle(); }

    /** Waits for the render thread to pass the expected calls to the engine, and no more. */
    static void await(String... expected) throws InterruptedException {
        // Waiting for the count alone is not enough. The 50 ms pause lets a late extra call arrive
        // so that the exact comparison catches it.
        LaunchTest.idleUntil(() -> calls.size() >= expected.length);
        Thread.sleep(50);
        assertEquals(Arrays.asList(expected), calls);
    }

    @Test public void chartboostCachesAndAbsorbsBackOnlyWhileAnAdShows() throws Exception {
        SIFChartboostInterstitialProvider chartboost = new SIFChartboostInterstitialProvider(1);
        chartboost.Initialise("app", "sig", true);
        chartboost.PreloadInterstitial();
        // Lets the preload finish caching and then display the interstitial on the main thread.
        idle();
        // Gives the log its onPause and onResume entries.
        controller.pause().resume();
        activity.onBackPressed(); // closes the showing ad
        idle();
        activity.onBackPressed(); // no ad: reaches the engine
        chartboost.didFailToLoadInterstitial("Default", null); // as the SDK reports a failed load
        chartboost.didClickInterstitial("Default"); // and a tapped ad
        await("cached1", "shown1", "closed1", "back", "failed1", "clicked1");
        controller.pause().stop().restart();
        chartboost.Destroy();
        List<String> log = new ArrayList<String>();
        // Keeps only delegate and lifecycle log lines and strips their class prefix. For example,
        // "SIFChartboostInterstitialProvider.java - onPause" becomes "onPause" and
        // "ChartboostDelegate.didCacheInterstitial" becomes "didCacheInterstitial".
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Mab")) {
            if (item.msg.startsWith("ChartboostDelegate") || item.msg.startsWith("SIFChartboostInterstitialProvider.java - on"))
                log.add(item.msg.replaceAll("^\\w+\\.(java - )?", ""));
        }
        // The stop and restart appear as onStop followed by onStart; the Destroy afterwards logs
        // nothing that matches these prefixes.
        assertEquals(Arrays.asList("shouldRequestInterstitial", "didCacheInterstitial", "shouldDisplayInterstitial",
                "didDisplayInterstitial", "onPause", "onResume", "onBackPressed", "didDismissInterstitial",
                "didCloseInterstitial", "onBackPressed", "didFailToLoadInterstitial, error=null", "didClickInterstitial",
                "onPause", "onStop", "onStart"), log);
    }

    @Test public void applifierReportsCompletedVideosOnly() throws Exception {
        SIFApplifierManager applifier = new SIFApplifierManager(2);
        applifier.Initialise("game", false);
        // ShowImpact is only reached once a campaign is reported available.
        LaunchTest.idleUntil(applifier::IsCampaignAvailable);
        assertTrue(applifier.IsCampaignAvailable());
        applifier.ShowImpact();
        await("opened2", "completed default_reward", "closed2");
        // This completion, sent with true, adds no "completed" entry, while the close that follows
        // adds a second "closed2".
        applifier.onVideoCompleted("skipped", true);
        applifier.onImpactClose();
        await("opened2", "completed default_reward", "closed2", "closed2");
    }

    @Test public void sponsorPayRewardsOnlyFinishedVideos() throws Exception {
        SIFSponsorPay sponsorPay = new SIFSponsorPay(3);
        sponsorPay.Initialise("app", "token", true);
        ShadowActivity shadow = shadowOf((Activity) activity);
        // Runs one finished and one aborted video. Both report closed3, and only CLOSE_FINISHED
        // adds reward3.
        for (String status : new String[] {"CLOSE_FINISHED", "CLOSE_ABORTED"}) {
            sponsorPay.PreloadVideo();
            LaunchTest.idleUntil(sponsorPay::IsVideoReady);
            assertTrue(sponsorPay.ShowVideo());
            idle();
            ShadowActivity.IntentForResult video = shadow.peekNextStartedActivityForResult();
            // 59021 is the request code the video screen is started with; the results below are
            // routed by it.
            assertEquals(59021, video.requestCode);
            shadow.receiveResult(video.intent, Activity.RESULT_OK, new Intent().putExtra("ENGAGEMENT_STATUS", status));
            // Each result uses up the loaded video, so every round has to preload again.
            assertFalse(sponsorPay.IsVideoReady());
        }
        await("reward3", "closed3", "closed3");
        sponsorPay.Destroy();
        // Once Destroy has run, a result with the same request code adds nothing.
        activity.onActivityResult(59021, Activity.RESULT_OK, new Intent().putExtra("ENGAGEMENT_STATUS", "CLOSE_FINISHED"));
        await("reward3", "closed3", "closed3");
    }

    @Test public void kiipShowsMomentRewardsAndRetriesEofFailures() throws Exception {
        // Launching the activity already attached the Kiip fragment under this tag.
        assertTrue(activity.getFragmentManager().findFragmentByTag("kiip_fragment_tag") instanceof KiipFragmentCompat);
        // The constructor is reached through reflection with setAccessible.
        Constructor<SIFKiip> make = SIFKiip.class.getDeclaredConstructor(long.class);
        make.setAccessible(true);
        SIFKiip kiip = make.newInstance(4L);
        kiip.Initialise("key", "secret");
        idle();
        assertFalse(kiip.IsRewardAvailable()); // the session brings no reward
        kiip.SaveMoment("level_up");
        LaunchTest.idleUntil(kiip::IsRewardAvailable);
        // Showing the reward uses it up, and the engine hears the pointer, the moment name and 1.
        assertTrue(kiip.ShowReward());
        assertFalse(kiip.IsRewardAvailable());
        await("kiip4 level_up 1");
        // The reward is shown as the latest dialog.
        Dialog poptart = ShadowDialog.getLatestDialog();
        assertTrue(poptart.isShowing());

        // attempts[0] counts session starts and attempts[1] counts moment saves.
        final int[] attempts = new int[2];
        // A stub Kiip that fails every session and save with EOFException.
        Kiip.setInstance(new Kiip("eof") {
            @Override public void startSession(Callback callback) { attempts[0]++; callback.onFailed(this, new EOFException()); }
            @Override public void saveMoment(String moment, double value, Callback callback) {
                attempts[1]++; callback.onFailed(this, new EOFException());
            }
        });
        kiip.SaveMomentWithValue("score", 5);
        controller.pause().stop().restart(); // OnStart starts a new session
        idle();
        // Each failing call is tried three times in all before it is given up.
        assertArrayEquals(new int[] {3, 3}, attempts);
        kiip.Destroy();
        // Kiip's instance is static, so the stub is removed to keep it out of later tests.
        Kiip.setInstance(null);
    }
}
