package com.seldezo.ui.photoview.gestures;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Adds two-finger scaling to the drag and fling detector, through the platform's
 * ScaleGestureDetector.
 */
public class ScaleGestureDetectorImpl extends ActivePointerGestureDetector {
    private final ScaleGestureDetector detector;

    public ScaleGestureDetectorImpl(Context context) {
        super(context);
        detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                if (Float.isNaN(factor) || Float.isInfinite(factor)) {
                    return false;
                }
                listener.onScale(factor, detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    @Override
    public boolean isScaling() {
        return detector.isInProgress();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        detector.onTouchEvent(ev);
        return super.onTouchEvent(ev);
    }
}
