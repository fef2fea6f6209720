/*
 * Exercises the activity's lifecycle, back button, audio focus, wake lock, loading wheel,
 * immersive mode, quit and network reporting. Each test starts the activity through Engine and
 * drives it with the Robolectric controller `ctl`. It then checks two channels: the static
 * MabEvent hubs on MabActivity, whose handlers are registered by object and method name, and the
 * engine calls recorded in `calls`. Because the hubs are static, any handler added in a test is
 * removed again before the test ends.
 */
package com.galvarex;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;

/** Lifecycle and back button, audio focus, wake lock, wheel, quit, immersive mode, network state. */
public class LifecycleTest extends Engine {
    /** A handler on the MabEvent hubs. */
    public static class Hubs {
        /**
         * Every handler call appends its name here in arrival order, so the list is the hub order
         * that was seen.
         */
        final List<String> seen = new ArrayList<>();
        public void create(Bundle b) { seen.add("create"); }
        public void start() { seen.add("start"); }
        public void stop() { seen.add("stop"); }
        public void pause() { seen.add("pause"); }
        public void resume() { seen.add("resume"); }
        public void destroy() { seen.add("destroy"); }
        public void result(Integer code, Integer result, Intent data) { seen.add("result " + code + " " + result); }
        /**
         * Absorbing the message stops the back press before it reaches the engine, as the back
         * test shows.
         */
        public void absorb(MabEventMessage<Void> m) { m.absorbMessage(); }
    }

    @Test public void lifecycleReachesHubsAndRenderer() throws Exception {
        Hubs h = new Hubs();
        MabEvent[] hubs = {MabActivity.OnCreate, MabActivity.OnStart, MabActivity.OnStop, MabActivity.OnPause,
                MabActivity.OnResume, MabActivity.OnDestroy, MabActivity.OnActivityResult};
        String[] names = {"create", "start", "stop", "pause", "resume", "destroy", "result"};
        // Hub i calls the method named names[i]; the two arrays have to stay aligned.
        for (int i = 0; i < hubs.length; i++) hubs[i].add(h, names[i]);
        try {
            start();
            ctl.pause().stop().restart().resume().windowFocusChanged(false);
            act.onActivityResult(5, -1, new Intent());
            ctl.pause().stop().destroy();
        } finally {
            // The hubs are static, so removing the handlers in finally keeps them from firing in
            // later tests even when the test fails.
            for (int i = 0; i < hubs.length; i++) hubs[i].remove(h, names[i]);
        }
        assertEquals(asList("create", "start", "resume", "pause", "stop", "start", "resume", "result 5 -1",
                "pause", "stop", "destroy"), h.seen);
        assertEquals(asList("[paused]", "[lost]", "[stopped]", "[restarted]", "[resumed]", "[focus, false]",
                "[paused]", "[lost]", "[stopped]", "[done]"), calls);
        // Destroy clears the static instance.
        assertNull(MabActivity.getInstance());
    }

    @Test public void backGoesToSlidingViewThenHandlerThenEngine() throws Exception {
        start();
        MabSlidingView view = new MabSlidingView() {
            // The view records its back press and hides itself.
            protected void onBackPressed() { rec("view back"); hide(); }
        };
        assertFalse(view.isShowing());
        view.show();
        assertTrue(view.isShowing());
        act.onBackPressed();
        assertFalse(view.isShowing());
        // Hiding also removes the view from the flipper.
        assertEquals(-1, act.getViewFlipper().indexOfChild(view));
        Hubs h = new Hubs();
        MabActivity.OnBackPressed.add(h, "absorb");
        // With the absorbing handler in place, this press reaches neither the view nor the engine.
        act.onBackPressed();
        MabActivity.OnBackPressed.remove(h, "absorb");
        flush();
        assertEquals(asList("[view back]"), calls);
        // Once the handler is gone and no view is showing, the press reaches the engine as [back].
        act.onBackPressed();
        flush();
        assertEquals(asList("[view back]", "[back]"), calls);
    }

    @Test public void networkChangesWhilePausedAreNotForwarded() throws Exception {
        start();
        ctl.pause();
        act.getNetworkStateAndSignal();
        flush();
        // While paused, the network check adds nothing beyond the pause calls.
        assertEquals(asList("[paused]", "[lost]"), calls);
    }

    @Test public void audioFocusChangesReachEngineOnRenderThread() throws Exception {
        start();
        assertTrue(act.requestAudioFocus());
        AudioManager.OnAudioFocusChangeListener l =
                shadowOf((AudioManager) act.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        l.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        l.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        flush();
        // A transient duckable loss is reported as a loss, and both calls are recorded only after
        // `flush`.
        assertEquals(asList("[gain, true]", "[loss, true]"), calls);
    }

    boolean screenKeptOn() {
        return (act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test public void wakeLockWheelImmersiveModeAndQuit() throws Exception {
        start();
        act.keepScreenOn(true);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        act.keepScreenOn(false);
        assertFalse(lock.isHeld());
        act.keepScreenOn(true);
        // Two true calls in a row still leave the lock released once the activity is destroyed.
        act.keepScreenOn(true);

        act.displayLoadingWheel(true, .5f);
        // Showing the wheel also sets FLAG_KEEP_SCREEN_ON, and hiding it clears the flag again.
        assertTrue(act.isLoadingWheelVisible() && act.progress_bar.isShown() && screenKeptOn());
        act.displayLoadingWheel(false, .5f);
        assertFalse(act.isLoadingWheelVisible() || act.progress_bar.isShown() || screenKeptOn());

        View root = act.getViewFlipper();
        int immersive = root.getSystemUiVisibility();
        assertTrue((immersive & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
        act.setFullscreenImmersiveMode(false);
        ctl.windowFocusChanged(true);
        // Turning immersive mode off and regaining focus leaves no system UI flags set.
        assertEquals(0, root.getSystemUiVisibility());
        act.setFullscreenImmersiveMode(true);
        // Turning it back on restores exactly the flags set at start.
        assertEquals(immersive, root.getSystemUiVisibility());

        act.quitApp();
        assertTrue(act.isFinishing());
        ctl.pause().stop();
        // Stop after quitApp lets go of the GL view.
        assertNull(act.mGLView);
        // The focus-change call is recorded first, and quitting adds [done] after [stopped]
        // without waiting for destroy.
        assertEquals(asList("[focus, true]", "[paused]", "[lost]", "[stopped]", "[done]"), calls);
        ctl.destroy();
        // Destroy releases the wake lock.
        assertFalse(lock.isHeld());
    }

    @Test public void networkStateReachesEngine() throws Exception {
        start();
        act.getNetworkStateAndSignal();
        await("[network, true, true]");
        shadowOf((ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network the check returns false, and the engine hears the change.
        assertFalse((Boolean) nat("CheckNetworkStatus"));
        await("[network, false, true]");
    }

    @Test public void networkChangeWhilePausedReachesEngineAfterResume() throws Exception {
        start();
        ConnectivityManager cm = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        nat("CheckNetworkStatus");
        flush();
        // Going offline first and clearing the calls gives a known starting state, so the later
        // change back to Wi-Fi counts as a change.
        calls.clear();
        ctl.pause();
        shadowOf(cm).setActiveNetworkInfo(wifi);
        // The check still returns true while paused, but nothing is forwarded until resume.
        assertTrue((Boolean) nat("CheckNetworkStatus"));
        ctl.resume();
        assertTrue((Boolean) nat("CheckNetworkStatus"));
        assertTrue((Boolean) nat("CheckNetworkStatus")); // heard once, not repeated
        flush();
        assertEquals(asList("[paused]", "[lost]", "[resumed]", "[network, true, true]"), calls);
    }
}
