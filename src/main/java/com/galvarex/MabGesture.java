/*
 * Turns two-finger pinches, detected by Android's ScaleGestureDetector, into calls to native code.
 * The constructor subscribes onTouchEvent to MabInput.OnTouchEvent so the detector sees every
 * touch. Each scale callback runs nativeGesture on the render thread with the handle, the focus
 * point and the scale relative to the starting span.
 */
package com.galvarex;

import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public class MabGesture implements ScaleGestureDetector.OnScaleGestureListener {
private long object = 0;

private ScaleGestureDetector scale_detector = null;
/**
 * Span at the start of the pinch, never below 0.1, so the divisions in onScale and onScaleEnd
 * cannot divide by zero. For example, a start span of 200 and a current span of 300 report a scale
 * of 1.5.
 */
private float start_pinch_value = 0.1f;

/**
 * These codes are passed to native code as the type and state arguments.
 */
private final int GESTURE_PINCH = 0;
private final int GESTURE_STATE_BEGAN = 0;
private final int GESTURE_STATE_CHANGED = (1 << 0);
private final int GESTURE_STATE_ENDED = (1 << 1);

MabGesture(long _object) {
    object = _object;
    scale_detector = new ScaleGestureDetector(MabActivity.getInstance(), this);

    MabInput.OnTouchEvent.add(this, "onTouchEvent");
}

void Destroy() {
    MabInput.OnTouchEvent.remove(this, "onTouchEvent");
    // The runnables in onGesture read object when they run, so a gesture still queued after
    // Destroy passes 0.
    object = 0;
}

public void onTouchEvent(MotionEvent event) {
    scale_detector.onTouchEvent(event);
}

public void onGesture(final int type, final int state, final float a, final float b, final float c) {
    MabActivity.getInstance().runOnRenderThread(new Runnable() {
        public void run() {
            nativeGesture(object, type, state, a, b, c);
        }
    });
}

@Override
public boolean onScale(ScaleGestureDetector detector) {
    onGesture(GESTURE_PINCH, GESTURE_STATE_CHANGED, detector.getFocusX(), detector.getFocusY(), detector.getCurrentSpan()/start_pinch_value);
    return true;
}

@Override
public boolean onScaleBegin(ScaleGestureDetector detector) {
    start_pinch_value = detector.getCurrentSpan();
    if (start_pinch_value < 0.1f)
        start_pinch_value = 0.1f;
    // The first report of a pinch always carries a scale of exactly 1.0.
    onGesture(GESTURE_PINCH, GESTURE_STATE_BEGAN, detector.getFocusX(), detector.getFocusY(), 1.0f);
    return true;
}

@Override
public void onScaleEnd(ScaleGestureDetector detector) {
    onGesture(GESTURE_PINCH, GESTURE_STATE_ENDED, detector.getFocusX(), detector.getFocusY(), detector.getCurrentSpan()/start_pinch_value);
}

public static native void nativeGesture(long object, int type, int state, float a, float b, float c);
}
