package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The location screen's map view: first-layout report per attachment and tap reports. */
@RunWith(RobolectricTestRunner.class)
public class MapViewExTest {

    static final class Events implements MapViewEx.MapViewEvents {
        int laidOut;
        int taps;
        boolean consume;

        @Override
        public boolean onTap(float x, float y, boolean doubleTap) {
            taps++;
            return consume;
        }

        @Override
        public boolean onLongPress2(float x, float y) {
            return false;
        }

        @Override
        public void onMapLaidOut() {
            laidOut++;
        }
    }

    @Test
    public void firstLayoutIsReportedOncePerAttachment() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        MapViewEx map = new MapViewEx(activity);
        Events events = new Events();
        map.setEvents(events);

        root.addView(map);
        map.layout(0, 0, 200, 200);
        map.layout(0, 0, 300, 300);
        assertEquals(1, events.laidOut);
        assertTrue(map.isLaidOut());

        root.removeView(map);
        root.addView(map);
        map.layout(0, 0, 200, 200);
        assertEquals(2, events.laidOut);
    }

    @Test
    public void consumedTapIsTurnedIntoCancel() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        MapViewEx map = new MapViewEx(activity);
        Events events = new Events();
        events.consume = true;
        map.setEvents(events);
        root.addView(map);
        map.layout(0, 0, 200, 200);

        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0);
        map.dispatchTouchEvent(down);
        assertTrue(map.dispatchTouchEvent(up));

        assertEquals(1, events.taps);
        assertEquals(MotionEvent.ACTION_CANCEL, up.getAction());
    }
}
