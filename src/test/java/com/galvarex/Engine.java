package com.galvarex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/** The engine's side in tests: shadows of the native callbacks record each call in calls. */
public class Engine {
    static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    static ActivityController<SIFActivity> ctl;

    static void rec(Object... a) { calls.add(Arrays.asList(a).toString()); }

    /** Launches SIFActivity with this intent (launcher intent when null) through to StartApplication. */
    static SIFActivity start(Intent intent) throws Exception {
        calls.clear();
        LaunchTest.mountStorage(1 << 16);
        LaunchTest.putExpansionFile(new byte[1024]);
        if (intent == null) ctl = LaunchTest.launch();
        else ctl = Robolectric.buildActivity(SIFActivity.class, intent.setClassName("com.galvarex.bbl", SIFActivity.class.getName())).setup();
        SIFActivity a = ctl.get();
        LaunchTest.idleUntil(() -> a.getContentLayout() != null);
        return a;
    }

    /** Calls a private static of Natives the way the engine does. */
    static Object nat(String name, Object... args) throws Exception {
        for (java.lang.reflect.Method m : Natives.class.getDeclaredMethods()) {
            if (m.getName().equals(name)) { m.setAccessible(true); return m.invoke(null, args); }
        }
        throw new NoSuchMethodException(name);
    }

    /** Waits (idling the main looper) until the engine has got this call, e.g. "[perm, true]". */
    static void await(String call) throws InterruptedException {
        LaunchTest.idleUntil(() -> calls.contains(call));
        assertTrue(call + " not in " + calls, calls.remove(call));
    }

    /** Lets the render thread run everything queued so far. */
    static void flush() throws InterruptedException {
        MabActivity.getInstance().runOnRenderThread(() -> rec("flush"));
        await("[flush]");
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Implements(SIFActivity.class)
    public static class Act extends ShadowActivity {
        @Implementation protected void nativeOnPermissionCheckComplete(boolean on) { rec("perm", on); }
        @Implementation protected void nativeHandleURLRequest(String url, String id, String v) { rec("url", url, id, v); }
    }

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
}
