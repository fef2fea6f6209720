/*
 * Base class for the Robolectric tests: its shadows replace the native methods of the activity,
 * renderer, input, gesture and sensor classes, and each replaced call appends a string such as
 * "[perm, true]" to the shared calls list. start launches SIFActivity after mounting storage and
 * placing an expansion file, and tests then use await, which idles the main looper until an entry
 * appears and removes it. flush sends a marker through the render thread and waits for it. clear
 * empties the list and resets MabNetworkState before each test.
 */
package com.galvarex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * The engine's side in tests: shadows of the native callbacks record each call in calls. The
 * start-up and engine-loop tests extend it, getting the MabActivity, renderer, input and sensor shadows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Engine.Mab.class, Engine.Act.class, Engine.Ren.class, Engine.In.class, Engine.Ges.class, Engine.Sen.class})
public abstract class Engine {
    // Synchronized because the GL thread, download threads and the test thread all add to it and
    // read it.
    static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    // Static so a test can drive the lifecycle after start, as the deep-link test does with pause,
    // stop, restart and resume.
    static ActivityController<SIFActivity> ctl;

    // Arrays.asList(...).toString() yields entries like "[resize, 800, 600]", the exact strings
    // the tests compare against.
    static void rec(Object... a) { calls.add(Arrays.asList(a).toString()); }

    /** Launches SIFActivity with this intent (launcher intent when null) through to StartApplication. */
    static SIFActivity start(Intent intent) throws Exception {
        calls.clear();
        LaunchTest.mountStorage(1 << 16);
        LaunchTest.putExpansionFile(new byte[1024]);
        // A given intent is pointed at SIFActivity in the bbl package before setup runs it through
        // the lifecycle.
        if (intent == null) ctl = LaunchTest.launch();
        else ctl = Robolectric.buildActivity(SIFActivity.class, intent.setClassName("com.galvarex.bbl", SIFActivity.class.getName())).setup();
        SIFActivity a = ctl.get();
        // setup can return before the content layout exists, so this waits for it before handing
        // the activity over.
        LaunchTest.idleUntil(() -> a.getContentLayout() != null);
        return a;
    }

    SIFActivity act;

    @Before public void clear() {
        calls.clear();
        // state is static and survives between tests; since MabNetworkState drops a report equal
        // to the stored state, a test that ended with true would otherwise silence the next test's
        // first true.
        ReflectionHelpers.setStaticField(MabNetworkState.class, "state", null);
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Starts the game, lets the render thread settle and forgets the calls so far. */
    SIFActivity start() throws Exception {
        // Flushing and then clearing drops the calls made during start-up and the first frames, so
        // each test's assertions begin from an empty list.
        act = start(null);
        flush();
        calls.clear();
        return act;
    }

    // GLSurfaceView names its render thread "GLThread" plus a number; shadows record this check to
    // show which thread a callback ran on.
    static boolean onGL() { return Thread.currentThread().getName().startsWith("GLThread"); }

    /** Calls a private static of Natives the way the engine does. */
    static Object nat(String name, Object... args) throws Exception {
        for (java.lang.reflect.Method m : Natives.class.getDeclaredMethods()) {
            // Returns on the first method with this name, so overloads are not told apart.
            if (m.getName().equals(name)) { m.setAccessible(true); return m.invoke(null, args); }
        }
        throw new NoSuchMethodException(name);
    }

    /** Waits (idling the main looper) until the engine has got this call, e.g. "[perm, true]". */
    static void await(String call) throws InterruptedException {
        LaunchTest.idleUntil(() -> calls.contains(call));
        // Removing the entry lets a test wait for the same call again and see a new occurrence, as
        // permissionFlow does with "[perm, false]" several times in a row.
        assertTrue(call + " not in " + calls, calls.remove(call));
    }

    /** Lets the render thread run everything queued so far. */
    static void flush() throws InterruptedException {
        // The marker is queued behind work already sent to the render thread, so its arrival is
        // taken as the point where that work has run; the main looper is then idled for anything
        // that work posted back.
        MabActivity.getInstance().runOnRenderThread(() -> rec("flush"));
        await("[flush]");
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Implements(MabActivity.class)
    public static class Mab extends ShadowActivity {
        /**
         * Only the number of ids is recorded.
         */
        @Implementation protected void initApplication(String[] ids) { rec("init", ids.length); }
        /**
         * The gain and loss entries record whether they ran on the GL thread, so a test can check
         * where focus changes are delivered.
         */
        @Implementation protected void AudioFocusChangeGain() { rec("gain", onGL()); }
        @Implementation protected void AudioFocusChangeLoss() { rec("loss", onGL()); }
    }

    /** Extends Mab so that one config can shadow both classes of the activity. */
    @Implements(SIFActivity.class)
    public static class Act extends Mab {
        @Implementation protected void nativeOnPermissionCheckComplete(boolean on) { rec("perm", on); }
        @Implementation protected void nativeHandleURLRequest(String url, String id, String v) { rec("url", url, id, v); }
    }

    // These shadows are defined here but not listed in Engine's Config; a test must name them in
    // its own Config for them to apply.
    @Implements(MabAlertView.class)
    public static class Alert {
        @Implementation protected void AlertResponse(long l, int button, long cb) { rec("alert", l, button, cb); }
    }

    @Implements(MabAssertView.class)
    public static class Assert {
        @Implementation protected void AssertResponse(long p, int r) { rec("assert", p, r); }
    }

    @Implements(SIFAlertView.class)
    public static class SIFAlert {
        @Implementation protected static void nativeAlertViewResponse(int click, String m) { rec("sifalert", click, m); }
        @Implementation protected static void nativeAssertAlertViewResponse(int v) { rec("sifassert", v); }
    }

    @Implements(MabUIEditableTextField.class)
    public static class Field {
        @Implementation protected void nativeTextChanged(long t, String b, String n) { rec("changed", t, b, n); }
        @Implementation protected void nativeTextDone(long t) { rec("done", t); }
        @Implementation protected void nativeTextGotoNext(long t) { rec("next", t); }
        @Implementation protected void nativeTextGotoPrevious(long t) { rec("prev", t); }
    }

    @Implements(SIFWebView.class)
    public static class Web extends ShadowViewGroup {
        @Implementation protected void onClosed(long t) { rec("closed", t); }
        @Implementation protected void onLoaded(long t) { rec("loaded", t); }
        @Implementation protected void onError(long t) { rec("error", t); }
    }

    @Implements(MabRenderer.class)
    public static class Ren {
        /**
         * Records whether the loading wheel was showing at the moment the context was acquired.
         */
        @Implementation protected static void nativeOnGraphicsContextAquired() { rec("acquired", MabActivity.getInstance().isLoadingWheelVisible()); }
        @Implementation protected static void nativeOnGraphicsContextLost() { rec("lost"); }
        @Implementation protected static void nativeRender() { rec("render"); }
        @Implementation protected static void nativeResize(int w, int h) { rec("resize", w, h); }
        @Implementation protected static void nativeInitGraphics(int w, int h) { rec("initGraphics", w, h); }
        @Implementation protected static void nativeDone() { rec("done"); }
        @Implementation protected static void nativeApplicationStopped() { rec("stopped"); }
        @Implementation protected static void nativeApplicationRestarted() { rec("restarted"); }
        @Implementation protected static void nativeApplicationResumed() { rec("resumed"); }
        @Implementation protected static void nativeApplicationPaused() { rec("paused"); }
        @Implementation protected static void nativeApplicationFocusChanged(boolean f) { rec("focus", f); }
        /**
         * Records the state and whether it arrived on the GL thread.
         */
        @Implementation protected static void nativeNetworkStateChanged(boolean up) { rec("network", up, onGL()); }
        @Implementation protected static void nativeOnBackButtonPressed() { rec("back"); }
    }

    @Implements(MabInput.class)
    public static class In {
        @Implementation protected static void nativeTouchMove(int id, float x, float y, double s) { rec("move", id, x, y, s); }
        @Implementation protected static void nativeTouchDown(int id, float x, float y, double s) { rec("down", id, x, y, s); }
        @Implementation protected static void nativeTouchUp(int id, float x, float y, double s) { rec("up", id, x, y, s); }
        @Implementation protected static void nativeTouchCancel(int id, float x, float y, double s) { rec("cancel", id, x, y, s); }
    }

    @Implements(MabGesture.class)
    public static class Ges {
        /**
         * Only o, type, state and c go into the entry; a and b are left out.
         */
        @Implementation protected static void nativeGesture(long o, int type, int state, float a, float b, float c) { rec("gesture", o, type, state, c); }
    }

    @Implements(MabSensors.class)
    public static class Sen {
        @Implementation protected void nativeUpdateOrientation(long o, float x, float y, float z, float w) {
            // Scaling by 1000 and rounding gives exact integers to compare, so 0.70710677 is
            // recorded as 707.
            rec("orientation", o, Math.round(x * 1000), Math.round(y * 1000), Math.round(z * 1000), Math.round(w * 1000));
        }
    }
}
