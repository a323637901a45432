/*
 * Drives a fling animation of a zoomed image. fling turns the Attacher's display rect into scroll
 * bounds and starts the scroller. run must then be posted; each animation frame it moves the
 * Attacher's supp matrix by the scroller's delta and reposts itself until the scroller finishes or
 * cancel forces it to stop.
 */
package com.seldezo.ui.photoview;

import android.content.Context;
import android.graphics.RectF;
import android.widget.ImageView;

import com.seldezo.ui.photoview.scrollerproxy.ScrollerProxy;

import java.lang.ref.WeakReference;

public class FlingRunnable implements Runnable {
    private final ScrollerProxy scroller;
    protected int currX, currY;
    /**
     * The weak reference means a pending frame does not keep the Attacher alive; run stops once it
     * is collected.
     */
    protected WeakReference<Attacher> attacherRef;

    public FlingRunnable(Context context, Attacher attacher) {
        scroller = ScrollerProxy.getScroller(context);
        attacherRef = new WeakReference<>(attacher);
    }

    public void fling(int viewWidth, int viewHeight, int velocityX, int velocityY) {
        Attacher attacher = attacherRef.get();
        if (null == attacher) return;

        RectF rect = attacher.getDisplayRect();
        if (null == rect) return;

        // The scroll offset is the negated rect origin. For example, left -150 gives startX 150.
        final int startX = Math.round(-rect.left);
        final int minX, maxX, minY, maxY;

        // When the image is wider than the view, the range is 0 to the overflow: width 1000 and
        // view 400 give 0..600. Otherwise min and max are pinned to the start, so that axis cannot
        // move.
        if (viewWidth < rect.width()) {
            minX = 0;
            maxX = Math.round(rect.width() - viewWidth);
        } else {
            minX = maxX = startX;
        }

        final int startY = Math.round(-rect.top);
        if (viewHeight < rect.height()) {
            minY = 0;
            maxY = Math.round(rect.height() - viewHeight);
        } else {
            minY = maxY = startY;
        }

        // These values are the baseline that run subtracts from, so they must be reset before each
        // fling.
        currX = startX;
        currY = startY;

        // If we actually can move, fling the scroller
        if (startX != maxX || startY != maxY) {
            scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY, 0, 0);
        }
    }

    @Override
    public void run() {
        if (scroller.isFinished()) {
            return;
        }
        Attacher attacher = attacherRef.get();
        if (null == attacher) return;
        ImageView imageView = attacher.getImageView();
        if (null == imageView) return;
        if (scroller.computeScrollOffset()) {
            final int newX = scroller.getCurrX();
            final int newY = scroller.getCurrY();
            // The scroll offset grows as the image moves left or up, so the translation is old
            // minus new.
            attacher.suppMatrix.postTranslate(currX - newX, currY - newY);
            attacher.applyDisplayMatrix(attacher.getDrawMatrix());
            currX = newX;
            currY = newY;
            // Post On animation
            PhotoViewCompat.postOnAnimation(imageView, this);
        }
    }

    /**
     * Forces the scroller to finish, so any already posted run returns at once.
     */
    void cancel() {
        scroller.forceFinished(true);
    }
}
