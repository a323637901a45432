package com.seldezo.ui.photoview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AttacherTest {
    /** A square image in a wide view: fitted, zoomed about a point, kept in bounds, within the levels. */
    @Test
    public void zoomKeepsTheImageInTheView() {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        BitmapDrawable image = new BitmapDrawable(view.getResources(), Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
        image.setTargetDensity(view.getResources().getDisplayMetrics().densityDpi);
        view.setImageDrawable(image);
        view.layout(0, 0, 200, 100);
        Attacher attacher = new Attacher(view);

        assertEquals(new RectF(50, 0, 150, 100), attacher.getDisplayRect());
        assertFalse(attacher.isScaled());

        attacher.setScale(2f, 200, 100, false);
        RectF zoomed = attacher.getDisplayRect();
        assertEquals(200, zoomed.width(), 0.01f);
        assertEquals(0, zoomed.left, 0.01f);
        assertTrue(zoomed.top <= 0 && zoomed.bottom >= 100);
        assertTrue(attacher.isScaled());

        attacher.setScale(5f);
        assertEquals(2f, attacher.getScale(), 0.01f);
        attacher.translateImage(0, 500);
        assertEquals(0, attacher.getDisplayRect().top, 0.01f);

        attacher.setScale(1f);
        assertEquals(new RectF(50, 0, 150, 100), attacher.getDisplayRect());
    }

    /** With no transition time, animated zooms in and back out land at each scale on their first frame. */
    @Test
    public void zoomWithNoTransitionTimeLandsAtItsScale() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageView view = new ImageView(activity);
        view.setImageDrawable(new BitmapDrawable(view.getResources(), Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        Attacher attacher = new Attacher(view);

        attacher.setZoomTransitionDuration(0);
        // A few rounds, so that at least one frame runs in the millisecond that its zoom was posted.
        for (int round = 0; round < 3; round++) {
            attacher.setScale(2f, 50, 50, true);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(2f, attacher.getScale(), 0.01f);
            attacher.setScale(1f, 50, 50, true);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1f, attacher.getScale(), 0.01f);
        }
    }
}
