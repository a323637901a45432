/*
 * Handles double taps and confirmed single taps for an Attacher. A double tap steps the zoom
 * through three levels around the touch point. A single tap is reported as a fraction of the
 * photo's displayed rectangle, as a tap outside the photo, or as a raw view coordinate.
 */
package com.seldezo.ui.photoview;

import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

class DoubleTapGestureListener implements GestureDetector.OnDoubleTapListener {
    private Attacher attacher;

    public DoubleTapGestureListener(Attacher attacher) {
        setAttacher(attacher);
    }

    private void setAttacher(Attacher attacher) {
        this.attacher = attacher;
    }

    @Override
    public boolean onDoubleTap(MotionEvent ev) {
        // With no attacher the event is left unconsumed; otherwise true is returned even if
        // scaling fails.
        if (null == attacher) return false;
        try {
            float scale = attacher.getScale();
            float x = ev.getX();
            float y = ev.getY();
            // Cycles the zoom. For example, with min 1, medium 1.75 and max 3, scale 1 goes to
            // 1.75, scale 2 goes to 3, and scale 3 goes back to 1. Each change is animated around
            // the tap point.
            if (scale < attacher.getMediumScale()) {
                attacher.setScale(attacher.getMediumScale(), x, y, true);
            } else if (scale >= attacher.getMediumScale() && scale < attacher.getMaximumScale()) {
                attacher.setScale(attacher.getMaximumScale(), x, y, true);
            } else {
                attacher.setScale(attacher.getMinimumScale(), x, y, true);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
        }
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent ev) {
        if (null == attacher) return false;
        ImageView imageView = attacher.getImageView();
        if (null != attacher.getPhotoTapListener()) {
            RectF displayRect = attacher.getDisplayRect();
            if (null != displayRect) {
                float x = ev.getX(), y = ev.getY();
                // Check to see if the user tapped on the photo
                if (displayRect.contains(x, y)) {
                    // Converts the tap into a 0..1 position within the photo. For example, left
                    // 100, width 400 and x 300 give 0.5.
                    float xResult = (x - displayRect.left) / displayRect.width();
                    float yResult = (y - displayRect.top) / displayRect.height();
                    attacher.getPhotoTapListener().onPhotoTap(imageView, xResult, yResult);
                    // A tap inside the photo is consumed here, so the view tap listener is
                    // skipped.
                    return true;
                } else {
                    attacher.getPhotoTapListener().onOutsidePhotoTap();
                }
            }
        }
        // Reached when there is no photo listener, no display rect, or the tap fell outside the
        // photo. The event is then left unconsumed.
        if (null != attacher.getViewTapListener()) {
            attacher.getViewTapListener().onViewTap(imageView, ev.getX(), ev.getY());
        }
        return false;

    }
}
