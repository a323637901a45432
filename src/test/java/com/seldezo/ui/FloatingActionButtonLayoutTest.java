package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The button bar drops its padding when its height leaves no room for it, and takes it back. */
@RunWith(RobolectricTestRunner.class)
public class FloatingActionButtonLayoutTest {

    private static void resize(View v, int height) {
        v.setLayoutParams(new FrameLayout.LayoutParams(200, height));
        // Lays the window out again; the padding change is posted after the size change.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void paddingFollowsTheRoomLeft() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FloatingActionButtonLayout bar = new FloatingActionButtonLayout(activity);
        bar.setPadding(4, 16, 4, 16);
        FrameLayout root = new FrameLayout(activity);
        root.addView(bar, new FrameLayout.LayoutParams(200, 100));
        activity.setContentView(root);

        // 16 + 16 reaches the 32 px height: all padding goes.
        resize(bar, 32);
        assertEquals(0, bar.getPaddingTop());
        assertEquals(0, bar.getPaddingLeft());

        // Set while suppressed: recorded, not shown.
        bar.setPadding(8, 10, 8, 10);
        assertEquals(0, bar.getPaddingTop());

        // A height with room for it brings back the last requested padding.
        resize(bar, 80);
        assertEquals(10, bar.getPaddingTop());
        assertEquals(8, bar.getPaddingLeft());
        assertEquals(10, bar.getPaddingBottom());
    }

    @Test
    public void paddingStaysOffWhileTheRoomStaysShort() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FloatingActionButtonLayout bar = new FloatingActionButtonLayout(activity);
        bar.setPadding(4, 16, 4, 16);
        FrameLayout root = new FrameLayout(activity);
        root.addView(bar, new FrameLayout.LayoutParams(200, 100));
        activity.setContentView(root);

        resize(bar, 32);
        assertEquals(0, bar.getPaddingTop());
        // Still too small for 16 + 16: the padding stays off.
        resize(bar, 30);
        assertEquals(0, bar.getPaddingTop());
    }
}
