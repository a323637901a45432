package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScrollViewExTest {
    private static ScrollViewEx tallScroller(Activity activity) {
        ScrollViewEx scroller = new ScrollViewEx(activity);
        View content = new View(activity);
        content.setMinimumHeight(2000);
        content.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2000));
        scroller.addView(content);
        return scroller;
    }

    @Test
    public void scrollPositionComesBackFromSavedStateAndSizeChangesAreReported() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScrollViewEx first = tallScroller(activity);
        int[] reported = new int[2];
        first.setEvents((w, h) -> {
            reported[0] = w;
            reported[1] = h;
        });
        activity.setContentView(first, new ViewGroup.LayoutParams(300, 400));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(300, reported[0]);
        assertEquals(400, reported[1]);

        first.scrollTo(0, 150);
        assertEquals(150, first.getScrollY());
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(first.onSaveInstanceState(), 0);
        parcel.setDataPosition(0);
        Parcelable restored = parcel.readParcelable(ScrollViewEx.SavedState.class.getClassLoader());
        parcel.recycle();

        ScrollViewEx second = tallScroller(activity);
        activity.setContentView(second, new ViewGroup.LayoutParams(300, 400));
        second.onRestoreInstanceState(restored);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(150, second.getScrollY());
    }
}
