package com.seldezo.ui.photoview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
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
}
