/*
 * Fling runnable for the crop touch helper: instead of starting a scroll, fling reads the helper's
 * display rect and stores its negated left and top, rounded, as the current position, returning
 * early when the helper or rect is gone.
 */
package com.seldezo.ui.camera.cropping;

import android.content.Context;
import android.graphics.RectF;
import com.seldezo.ui.photoview.Attacher;
import com.seldezo.ui.photoview.FlingRunnable;

public final class CropFlingAnimator extends FlingRunnable {
    @Override
    public final void fling(int viewWidth, int viewHeight, int velocityX, int velocityY) {
        Attacher att = (CropImageTouchHelper) attacherRef.get();
        if (att == null) {
            return;
        }
        RectF rect = att.getDisplayRect();
        if (rect == null) {
            return;
        }
        // Example: a display rect with left -120.4 and top 30.6 gives currX 120 and currY -31.
        int scrollX = Math.round(-rect.left);
        int scrollY = Math.round(-rect.top);
        currX = scrollX;
        currY = scrollY;
    }

    public CropFlingAnimator(Context context, CropImageTouchHelper tm) {
        super(context, tm);
    }
}
