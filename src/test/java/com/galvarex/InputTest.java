/*
 * Drives touch, pinch and sensor input through the started activity's GL view and Robolectric's
 * sensor manager, then compares the engine calls recorded in `calls`. `ev` builds events whose
 * pointer ids start at 4, so recorded ids can be told apart from pointer indices. `touch`
 * dispatches events in order, and `flush` runs before `calls` is read. The sensor tests share the
 * `sensors` shadow and three fake sensors, which `startSensors` registers before it creates and
 * starts a MabSensors with id 5.
 */
package com.galvarex;

import static android.view.MotionEvent.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.Surface;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;
import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** Touch and pinch, orientation. */
public class InputTest extends Engine {
    /**
     * Pairs up flat x, y values; the length is halved, so an odd trailing value is dropped, e.g.
     * at(1, 2, 3) gives the single pointer (1, 2).
     */
    static PointerCoords[] at(float... xy) {
        PointerCoords[] c = new PointerCoords[xy.length / 2];
        for (int i = 0; i < c.length; i++) {
            c[i] = new PointerCoords();
            c[i].x = xy[2 * i];
            c[i].y = xy[2 * i + 1];
        }
        return c;
    }

    /** An event whose pointers have ids 4, 5, ... */
    static MotionEvent ev(int action, long ms, float... xy) {
        PointerCoords[] c = at(xy);
        PointerProperties[] p = new PointerProperties[c.length];
        for (int i = 0; i < c.length; i++) {
            p[i] = new PointerProperties();
            p[i].id = 4 + i;
        }
        // Down time is 0 and event time is `ms`; the remaining arguments give no meta or button
        // state, precision 1, and zero device, edge flags, source and flags.
        return obtain(0, ms, action, c.length, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    void touch(MotionEvent... events) {
        for (MotionEvent e : events) act.mGLView.dispatchTouchEvent(e);
    }

    @Test public void touchesReachEngineWithIdPositionAndSeconds() throws Exception {
        start();
        MotionEvent move = ev(ACTION_MOVE, 1700, 11, 21, 31, 41);
        // The batch turns the 1700 ms sample into a historical one and makes 1800 ms current, so
        // each pointer's move is reported once per sample, oldest first.
        move.addBatch(1800, at(12, 22, 32, 42), 0);
        // Shifting index 1 into the action makes pointer-down and pointer-up apply to the second
        // pointer, which has id 5.
        touch(ev(ACTION_DOWN, 1500, 10, 20), ev(ACTION_POINTER_DOWN | 1 << ACTION_POINTER_INDEX_SHIFT, 1600, 10, 20, 30, 40),
                move, ev(ACTION_POINTER_UP | 1 << ACTION_POINTER_INDEX_SHIFT, 1900, 12, 22, 32, 42),
                ev(ACTION_UP, 2000, 13, 23), ev(ACTION_CANCEL, 2100, 14, 24, 34, 44));
        flush();
        // Times arrive in seconds (1500 ms gives 1.5). Pointer-up reports only the lifted pointer,
        // while cancel reports every pointer still on the event.
        assertEquals(asList("[down, 4, 10.0, 20.0, 1.5]", "[down, 5, 30.0, 40.0, 1.6]",
                "[move, 4, 11.0, 21.0, 1.7]", "[move, 5, 31.0, 41.0, 1.7]", "[move, 4, 12.0, 22.0, 1.8]", "[move, 5, 32.0, 42.0, 1.8]",
                "[up, 5, 32.0, 42.0, 1.9]", "[up, 4, 13.0, 23.0, 2.0]", "[cancel, 4, 14.0, 24.0, 2.1]", "[cancel, 5, 34.0, 44.0, 2.1]"), calls);
    }

    @Test public void touchesAreIgnoredWhileNotValidated() throws Exception {
        start();
        act.setGLViewValidated(false);
        // With the view not validated, dispatch returns false and no call is recorded.
        assertFalse(act.mGLView.dispatchTouchEvent(ev(ACTION_DOWN, 1, 1, 1)));
        flush();
        assertTrue(calls.isEmpty());
    }

    @Test public void pinchReachesEngineWithSpanRatio() throws Exception {
        start();
        MabGesture pinch = new MabGesture(9);
        // The second pointer's x goes 900, 1300, 1700 while the first stays at 100, so the span is
        // 800, 1200, 1600.
        touch(ev(ACTION_DOWN, 0, 100, 500), ev(ACTION_POINTER_DOWN | 1 << ACTION_POINTER_INDEX_SHIFT, 10, 100, 500, 900, 500),
                ev(ACTION_MOVE, 20, 100, 500, 1300, 500), ev(ACTION_MOVE, 30, 100, 500, 1700, 500),
                ev(ACTION_POINTER_UP | 1 << ACTION_POINTER_INDEX_SHIFT, 40, 100, 500, 1700, 500));
        flush();
        pinch.Destroy();
        // Only gesture calls are compared, because the touches are recorded too. The last ratio is
        // the current span over the previous one: 1600 / 1200 = 1.3333334.
        assertEquals(asList("[gesture, 9, 0, 0, 1.0]", "[gesture, 9, 0, 1, 1.0]", "[gesture, 9, 0, 1, 1.3333334]", "[gesture, 9, 0, 2, 1.3333334]"),
                calls.stream().filter(s -> s.startsWith("[gesture")).collect(Collectors.toList()));
    }

    ShadowSensorManager sensors;
    Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
    Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
    Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

    MabSensors startSensors() throws Exception {
        start();
        // The shadow has to come from the activity's own SensorManager so that MabSensors
        // registers with it.
        sensors = shadowOf((SensorManager) act.getSystemService(Context.SENSOR_SERVICE));
        for (Sensor s : new Sensor[] {gravity, magnetic, accelerometer}) sensors.addSensor(s);
        MabSensors s = new MabSensors(5);
        s.Start();
        return s;
    }

    void send(Sensor s, float... values) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(s, values).build());
    }

    @Test public void orientationReachesEngineAsQuaternion() throws Exception {
        MabSensors s = startSensors();
        // Start listens on all three sensors at first.
        assertTrue(sensors.hasListener(s, accelerometer) && sensors.hasListener(s, magnetic) && sensors.hasListener(s, gravity));
        CountDownLatch hold = UiTest.hold(act); // both events come before the render thread runs
        send(magnetic, 30, 0, -40); // lying flat, north along the device's x axis
        send(gravity, 0, 0, 9.81f);
        // After gravity has been heard, the accelerometer listener is dropped.
        assertFalse(sensors.hasListener(s, accelerometer));
        shadowOf(act.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        send(gravity, 0, 0, 9.81f);
        hold.countDown();
        flush();
        s.Destroy();
        // quaternion (w, x, y, z) times 1000: a quarter turn about z, then none once the display turns with it
        assertEquals(asList("[orientation, 5, 707, 0, 0, 707]", "[orientation, 5, 1000, 0, 0, 0]"), calls);
    }

    @Test public void sensorsDetachOnStopAndPauseAndReattachOnResume() throws Exception {
        MabSensors s = startSensors();
        s.Stop();
        // Stop removes every listener of this MabSensors, not just some.
        assertFalse(sensors.hasListener(s));
        s.Start();
        ctl.pause();
        // An activity pause detaches as well, even after a fresh Start.
        assertFalse(sensors.hasListener(s));
        ctl.resume();
        // Resume reattaches; gravity stands for the set here.
        assertTrue(sensors.hasListener(s, gravity));
        s.Destroy();
        // Destroy leaves no listener behind.
        assertFalse(sensors.hasListener(s));
    }
}
