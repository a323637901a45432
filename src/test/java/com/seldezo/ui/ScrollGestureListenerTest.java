package com.seldezo.ui;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.widget.AbsListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScrollGestureListenerTest {
    private final List<String> calls = new ArrayList<>();

    private final ScrollGestureListener.ScrollCallback callback = new ScrollGestureListener.ScrollCallback() {
        @Override
        public void onScrollIdle() {
            calls.add("idle");
        }

        @Override
        public void onFlingScroll(AbsListView view, int first, int visible, int total) {
            calls.add("fling " + first);
        }

        @Override
        public void onDragScroll(AbsListView view, int first, int visible, int total) {
            calls.add("drag " + first);
        }
    };

    @Test
    public void listScrollsAreDragsUntilAGestureThenFlingsUntilIdle() {
        ScrollGestureListener listener = new ScrollGestureListener(callback);
        MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0f, 0f, 0);

        listener.onScroll((AbsListView) null, 1, 5, 20);
        listener.onFling(null, e, 0f, 900f);
        listener.onScroll((AbsListView) null, 2, 5, 20);
        // Only the idle state clears the flag.
        listener.onScrollStateChanged(null, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
        listener.onScroll((AbsListView) null, 3, 5, 20);
        listener.onScrollStateChanged(null, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        listener.onScroll((AbsListView) null, 4, 5, 20);
        listener.onScroll(null, e, 0f, 10f);
        listener.onScroll((AbsListView) null, 5, 5, 20);

        assertEquals(List.of("drag 1", "fling 2", "fling 3", "idle", "drag 4", "fling 5"), calls);
    }
}
