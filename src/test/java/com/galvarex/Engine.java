package com.galvarex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** Base of the start-up and engine-loop tests: starts the game as LaunchTest does and logs what reaches the natives shadowed here. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Engine.Act.class, Engine.Sif.class, Engine.Ren.class, Engine.In.class, Engine.Ges.class, Engine.Sen.class})
public abstract class Engine {
    static final List<String> log = new CopyOnWriteArrayList<>();
    static int marks;
    ActivityController<SIFActivity> ctl;
    SIFActivity act;

    static void rec(String s) { log.add(s); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    @Before public void clear() {
        log.clear();
        ReflectionHelpers.setStaticField(MabNetworkState.class, "state", null);
    }

    /** Launches SIFActivity with an expansion file and waits for StartApplication and the render thread. */
    SIFActivity start() throws Exception {
        LaunchTest.mountStorage(1 << 16);
        LaunchTest.putExpansionFile(new byte[1]);
        ctl = LaunchTest.launch();
        act = ctl.get();
        LaunchTest.idleUntil(() -> act.getContentLayout() != null);
        flush();
        log.clear();
        return act;
    }

    static void await(String s) throws Exception {
        LaunchTest.idleUntil(() -> log.contains(s));
        assertTrue(s + " not in " + log, log.contains(s));
    }

    /** Returns once all that was queued on the render thread before has run. */
    void flush() throws Exception {
        String m = "mark" + marks++;
        act.runOnRenderThread(() -> rec(m));
        await(m);
        log.remove(m);
    }

    static boolean onGL() { return Thread.currentThread().getName().startsWith("GLThread"); }

    @Implements(MabActivity.class)
    public static class Act extends ShadowActivity {
        @Implementation protected void initApplication(String[] ids) { rec("init " + ids.length); }
        @Implementation protected void AudioFocusChangeGain() { rec("gain " + onGL()); }
        @Implementation protected void AudioFocusChangeLoss() { rec("loss " + onGL()); }
    }

    /** Makes SIFActivity's shadow an Act in every test order (Robolectric keeps a class's shadow type from earlier configs). */
    @Implements(SIFActivity.class)
    public static class Sif extends Act {}

    @Implements(MabRenderer.class)
    public static class Ren {
        @Implementation protected static void nativeOnGraphicsContextAquired() { rec("acquired wheel " + MabActivity.getInstance().isLoadingWheelVisible()); }
        @Implementation protected static void nativeOnGraphicsContextLost() { rec("lost"); }
        @Implementation protected static void nativeRender() { rec("render"); }
        @Implementation protected static void nativeResize(int w, int h) { rec("resize " + w + "x" + h); }
        @Implementation protected static void nativeInitGraphics(int w, int h) { rec("initGraphics " + w + "x" + h); }
        @Implementation protected static void nativeDone() { rec("done"); }
        @Implementation protected static void nativeApplicationStopped() { rec("stopped"); }
        @Implementation protected static void nativeApplicationRestarted() { rec("restarted"); }
        @Implementation protected static void nativeApplicationResumed() { rec("resumed"); }
        @Implementation protected static void nativeApplicationPaused() { rec("paused"); }
        @Implementation protected static void nativeApplicationFocusChanged(boolean f) { rec("focus " + f); }
        @Implementation protected static void nativeNetworkStateChanged(boolean up) { rec("network " + up + " " + onGL()); }
        @Implementation protected static void nativeOnBackButtonPressed() { rec("back"); }
    }

    @Implements(MabInput.class)
    public static class In {
        static void t(String k, int id, float x, float y, double s) { rec(k + " " + id + " " + x + "," + y + " " + s); }
        @Implementation protected static void nativeTouchMove(int id, float x, float y, double s) { t("move", id, x, y, s); }
        @Implementation protected static void nativeTouchDown(int id, float x, float y, double s) { t("down", id, x, y, s); }
        @Implementation protected static void nativeTouchUp(int id, float x, float y, double s) { t("up", id, x, y, s); }
        @Implementation protected static void nativeTouchCancel(int id, float x, float y, double s) { t("cancel", id, x, y, s); }
    }

    @Implements(MabGesture.class)
    public static class Ges {
        @Implementation protected static void nativeGesture(long o, int type, int state, float a, float b, float c) {
            rec("gesture " + o + " " + type + " " + state + " " + c);
        }
    }

    @Implements(MabSensors.class)
    public static class Sen {
        @Implementation protected void nativeUpdateOrientation(long o, float x, float y, float z, float w) {
            rec("orientation " + o + " " + Math.round(x * 1000) + " " + Math.round(y * 1000) + " " + Math.round(z * 1000) + " " + Math.round(w * 1000));
        }
    }
}
