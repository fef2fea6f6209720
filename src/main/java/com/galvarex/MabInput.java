/*
 * Converts each Android touch event into per-pointer Touch records, sorted into move, down, up and
 * cancel lists. One QueuedTouches batch per event is posted to the render thread, which calls the
 * native methods in that fixed order. Before any conversion, the raw event goes to OnTouchEvent
 * listeners such as MabGesture. Event times are converted from milliseconds to seconds.
 */
package com.galvarex;

import android.view.MotionEvent;

import java.util.ArrayList;

public class MabInput
{
    //
    // event system
    //
    public static MabEvent<MotionEvent, Void, Void, Void> OnTouchEvent = new MabEvent<MotionEvent, Void, Void, Void>();

    //
    // Native
    //
    public native static void nativeTouchMove(int id, float x, float y, double time);
    public native static void nativeTouchDown(int id, float x, float y, double time);
    public native static void nativeTouchUp(int id, float x, float y, double time);
    public native static void nativeTouchCancel(int id, float x, float y, double time);

    /**
     * Snapshot of one pointer: id is the pointer id, which stays the same for a finger across
     * events, and time is in seconds.
     */
    public class Touch
    {
        public final int id;
        public final float x;
        public final float y;
        public final double time;

        public Touch(int _id, float _x, float _y, double _time)
        {
            id = _id;
            x = _x;
            y = _y;
            time = _time;
        }
    }

    /**
     * Built on the calling thread and run later on the render thread; the lists are not changed
     * after construction.
     */
    class QueuedTouches implements Runnable
    {
            public final ArrayList<Touch> move;
            public final ArrayList<Touch> down;
            public final ArrayList<Touch> up;
            public final ArrayList<Touch> cancel;

            public QueuedTouches(ArrayList<Touch> _move, ArrayList<Touch> _down, ArrayList<Touch> _up, ArrayList<Touch> _cancel)
            {
                    move = _move;
                    down = _down;
                    up = _up;
                    cancel = _cancel;
            }

            /**
             * Native calls go in the order move, down, up, cancel. In practice a single event
             * fills only one of the lists.
             */
            public void run()
            {
                for (Touch t : move)
                {
                    nativeTouchMove(t.id, t.x, t.y, t.time);
                }

                for (Touch t : down)
                {
                    nativeTouchDown(t.id, t.x, t.y, t.time);
                }

                for (Touch t : up)
                {
                    nativeTouchUp(t.id, t.x, t.y, t.time);
                }

                for (Touch t : cancel)
                {
                    nativeTouchCancel(t.id, t.x, t.y, t.time);
                }
            }
    }

    public boolean onTouchEvent(MotionEvent event) {
            // Listeners run synchronously, before this event's touches are queued.
            OnTouchEvent.trigger(event);

        int action = event.getActionMasked();
        int count = event.getPointerCount();

        ArrayList<Touch> move_touches = new ArrayList<Touch>();
        ArrayList<Touch> down_touches = new ArrayList<Touch>();
        ArrayList<Touch> up_touches = new ArrayList<Touch>();
        ArrayList<Touch> cancel_touches = new ArrayList<Touch>();

        // For example, an event time of 12345 ms becomes 12.345 s.
        double time_seconds = event.getEventTime() / 1000.0;

        if (action == MotionEvent.ACTION_MOVE)
        {
            // historical samples are queued before the current positions
            int history = event.getHistorySize();
            // The loop runs over history samples first and pointers second, so entries stay
            // grouped by time. For example, 3 samples and 2 pointers give 6 entries, then 2
            // current ones, for 8 in total.
            for (int i = 0; i < history; i++)
            {
                double history_time_seconds = event.getHistoricalEventTime(i) / 1000.0;
                for (int p = 0; p < count; p++)
                {
                    int id = event.getPointerId(p);
                    float x = event.getHistoricalX(p, i);
                    float y = event.getHistoricalY(p, i);

                    move_touches.add(new Touch(id, x, y, history_time_seconds));
                }
            }

            for (int i = 0; i < count; i++)
            {
                int id = event.getPointerId(i);
                float x = event.getX(i);
                float y = event.getY(i);

                move_touches.add(new Touch(id, x, y, time_seconds));
            }
        }
        else
        {
            // The action index names the pointer that went down or up; all other pointers in the
            // event are ignored for these actions.
            int index = event.getActionIndex();
            // Other actions, such as hover, match no case and leave every list empty.
            switch (action)
            {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    down_touches.add(new Touch(event.getPointerId(index), event.getX(index), event.getY(index),  time_seconds));
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP:
                    up_touches.add(new Touch(event.getPointerId(index), event.getX(index), event.getY(index),  time_seconds));
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // a cancelled gesture ends every pointer still down
                    for (int i = 0; i < count; i++)
                    {
                        cancel_touches.add(new Touch(event.getPointerId(i), event.getX(i), event.getY(i),  time_seconds));
                    }
                    break;
            }
        }

        // A batch is posted even when all four lists are empty.
        MabActivity.getInstance().runOnRenderThread(new QueuedTouches(move_touches, down_touches, up_touches, cancel_touches));

        // Always reports the event as consumed.
        return true;

    }

}
