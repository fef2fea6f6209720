/*
 * Robolectric tests for SIFIronSource's video, interstitial, offerwall and banner paths. They
 * record its static native callbacks in calls and check them in arrival order with expect. The
 * start, expect, offUiThread and calls members are static, so SIFMoPubPlayHavenTest reuses them.
 * Calls the engine would make from its own thread go through offUiThread, which keeps the main
 * looper running so that posted UI work completes.
 */
package com.galvarex;

import static org.junit.Assert.*;

import android.view.Gravity;
import android.widget.LinearLayout;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The engine drives SIFIronSource; the natives it calls back are recorded. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SIFIronSourceTest.Engine.class)
public class SIFIronSourceTest {
    /**
     * CopyOnWriteArrayList lets callbacks from other threads add entries while expect copies the
     * list.
     */
    static final List<String> calls = new CopyOnWriteArrayList<>();

    @Implements(SIFIronSource.class)
    public static class Engine {
        @Implementation protected static void nativeRewardReceived(long t) { calls.add("reward"); }
        @Implementation protected static void nativeVideoClosed(long t) { calls.add("videoClosed"); }
        @Implementation protected static void nativeInterstitialClosed(long t) { calls.add("interstitialClosed"); }
        @Implementation protected static void nativeVideoReady(long t, boolean r) { calls.add("videoReady " + r); }
        @Implementation protected static void nativeInterstitialReady(long t, boolean r) { calls.add("interstitialReady " + r); }
        @Implementation protected static void nativeOfferwallAvailable(long t, boolean r) { calls.add("offerwall " + r); }
        @Implementation protected static void nativeOfferwallClosed(long t) { calls.add("offerwallClosed"); }
        @Implementation protected static void nativeOfferwallRewardReceived(long t, int n) { calls.add("credits " + n); }
        @Implementation protected static void nativeOnBannerAdLoaded(long t, boolean ok) { calls.add("banner " + ok); }
    }

    SIFActivity activity;

    /** Launches SIFActivity to StartApplication (GL view and render thread up). */
    static SIFActivity start() throws Exception {
        // The list is static and shared with SIFMoPubPlayHavenTest, so it is emptied before every
        // launch.
        calls.clear();
        LaunchTest.mountStorage(1 << 16);
        LaunchTest.putExpansionFile(new byte[1024]);
        SIFActivity a = LaunchTest.launch().get();
        // The content layout exists only once the launch has finished; banner tests attach views
        // under it.
        LaunchTest.idleUntil(() -> a.getContentLayout() != null);
        return a;
    }

    /** Waits for the engine calls, in this order, and nothing else. */
    static void expect(String... want) throws Exception {
        // Waits for at least as many calls as expected, then requires an exact match. One extra
        // call arriving before the check fails the test, and the list is emptied so the next
        // expect sees only newer calls.
        LaunchTest.idleUntil(() -> calls.size() >= want.length);
        assertEquals(Arrays.asList(want), new ArrayList<>(calls));
        calls.clear();
    }

    /** Calls from another thread (as the engine does) while the UI thread runs. */
    static void offUiThread(Runnable r) throws Exception {
        Thread t = new Thread(r);
        // idleUntil pumps the main looper while the thread runs, so any UI work r posts completes.
        // assertFalse fails the test if idleUntil returns with the thread still alive.
        t.start();
        LaunchTest.idleUntil(() -> !t.isAlive());
        assertFalse(t.isAlive());
    }

    @Before
    public void setUp() throws Exception { activity = start(); }

    @Test
    public void runsVideoInterstitialOfferwallAndBanner() throws Exception {
        SIFIronSource ads = new SIFIronSource(28);
        ads.Initialise("app-key", true);
        // With these Initialise arguments, video and offerwall report ready at once, while the
        // interstitial waits for PreloadInterstitial.
        expect("videoReady true", "offerwall true");
        assertTrue(ads.IsVideoReady("home") && ads.IsOfferwallAvailable("home"));
        assertFalse(ads.IsInterstitialReady("home"));

        ads.PreloadInterstitial();
        expect("interstitialReady true");
        assertTrue(ads.IsInterstitialReady("home"));
        assertTrue(ads.ShowVideo("home"));
        // A shown video reports its reward before its close.
        expect("reward", "videoClosed");
        assertTrue(ads.ShowInterstitial("home"));
        expect("interstitialClosed");
        // Showing an interstitial uses it up; it is not ready again until another preload.
        assertFalse(ads.IsInterstitialReady("home"));
        assertTrue(ads.ShowOfferwall("home"));
        expect("offerwallClosed");
        IronSource.credits = 5;
        ads.GetUpdatedPoints();
        expect("credits 5");

        // LoadBanner returns false while no banner has been added to the view.
        assertFalse(ads.LoadBanner("home"));
        offUiThread(ads::AddBannerToView);
        LinearLayout holder = (LinearLayout) ((IronSourceBannerLayout) bannerOf(ads)).getParent();
        assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.TOP, holder.getGravity());
        assertTrue(holder.getChildAt(0) instanceof IronSourceBannerLayout);
        float d = activity.getResources().getDisplayMetrics().density;
        // Math.round(320 * density) and Math.round(50 * density) are the dp sizes in pixels; at
        // density 2 they give 640 and 100.
        assertEquals(Math.round(320 * d), holder.getChildAt(0).getLayoutParams().width);
        assertEquals(Math.round(50 * d), holder.getChildAt(0).getLayoutParams().height);
        assertTrue(ads.LoadBanner("home"));
        expect("banner true");
        assertTrue(ads.IsBannerAdAvailable());
        // Removing the banner empties its holder, and LoadBanner goes back to false.
        offUiThread(ads::RemoveBannerFromView);
        assertEquals(0, holder.getChildCount());
        assertFalse(ads.LoadBanner("home"));
    }

    static Object bannerOf(SIFIronSource ads) throws Exception {
        // banner_layout is private; reflection reads the banner object that AddBannerToView placed
        // in the view tree.
        java.lang.reflect.Field f = SIFIronSource.class.getDeclaredField("banner_layout");
        f.setAccessible(true);
        return f.get(ads);
    }

    @Test
    public void interstitialLoadFailureIsNotReady() throws Exception {
        SIFIronSource ads = new SIFIronSource(28);
        // An empty key and false; the exact expect below shows that no other callback came before
        // the interstitial failure.
        ads.Initialise("", false);
        ads.PreloadInterstitial();
        expect("interstitialReady false");
        assertFalse(ads.IsInterstitialReady("home") || ads.IsVideoReady("home"));
    }

    @Test
    @Config(qualifiers = "large-hdpi")
    public void tabletBannerSpansTheScreen() throws Exception {
        SIFIronSource ads = new SIFIronSource(28);
        ads.Initialise("app-key", false);
        offUiThread(ads::AddBannerToView);
        IronSourceBannerLayout banner = (IronSourceBannerLayout) bannerOf(ads);
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, banner.getLayoutParams().width);
        // 135 equals 90 × 1.5, the density of the hdpi qualifier. The width is the full screen
        // width in pixels, not a dp size.
        assertEquals(135, banner.getLayoutParams().height);
    }
}
