/*
 * PhotoView-style attacher that keeps a panned and zoomed image within crop bounds, taken from the
 * CropRectProvider when one is set and otherwise from the whole image view. translateImage drops a
 * drag along any axis that would push a fitting image out of the bounds, then hands touch
 * interception back to the parent at scroll edges. keepInBounds works out per-axis corrections,
 * records which horizontal edge was reached for translateImage, and saves the first non-empty
 * display rect as cropRect. When the scale is below minScale, it posts a ScaleAnimationRunnable
 * that scales back up around the image centre. startFling installs a CropFlingAnimator as the
 * current fling runnable.
 */
package com.seldezo.ui.camera.cropping;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import com.seldezo.ui.photoview.Attacher;

final class CropImageTouchHelper extends Attacher {
    private RectF cropRect;
    private CropRectProvider rectProvider;

    // Uses the provider's bounds when set, otherwise bounds derived from the image view size.
    private final Rect computeCropBounds() {
        ImageView view = getImageView();
        if (view == null) {
            return new Rect();
        }
        CropRectProvider provider = rectProvider;
        if (provider != null) {
            return provider.getBounds();
        }
        return new Rect(0, 0, getImageViewWidth(view), getImageViewHeight(view));
    }

    @Override
    public final void translateImage(float x, float y) {
        RectF rect;
        if (scaleDragDetector.isScaling()) {
            // The first drag during a scale only sets ignoreDrag; while the flag is set, every
            // later drag is dropped.
            if (!ignoreDrag) {
                ignoreDrag = true;
                return;
            }
            return;
        }
        if (ignoreDrag) return;
        Matrix supportMatrix = getDrawMatrix();
        rect = computeDisplayRect(supportMatrix);
        if (rect == null) {
            return;
        }
        Rect cropBounds = computeCropBounds();
        float deltaX = x;
        float deltaY = y;
        // The whole delta on an axis is cancelled rather than clamped. Example: bounds from 0 to
        // 400 and a rect from 80 to 380 dragged by 150 would end at 530, so deltaY becomes 0.
        if (rect.height() <= cropBounds.height()) {
            float top = rect.top + deltaY;
            float bottom = rect.bottom + deltaY;
            if (cropBounds.top > top || bottom > cropBounds.bottom) {
                deltaY = 0.0F;
            }
        }
        if (rect.width() <= cropBounds.width()) {
            float left = rect.left + deltaX;
            float right = rect.right + deltaX;
            if (cropBounds.left > left || right > cropBounds.right) {
                deltaX = 0.0F;
            }
        }
        ImageView view = getImageView();
        suppMatrix.postTranslate(deltaX, deltaY);
        checkAndDisplayMatrix();
        ViewParent parent = view.getParent();
        // The parent may intercept only when the image fits the width (edge 2), or when it sits at
        // the left edge and is dragged right, or at the right edge and dragged left, by at least
        // one pixel.
        if (!allowParentInterceptOnEdge || scaleDragDetector.isScaling() || blockParentIntercept) {
            if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
        } else {
            int edge = horizontalScrollEdge;
            if ((edge == 2 || (edge == 0 && deltaX >= 1.0F) || (edge == 1 && deltaX <= -1.0F)) && parent != null) {
                parent.requestDisallowInterceptTouchEvent(false);
            }
        }
    }

    @Override
    public final void startFling(float startX, float startY, float velocityX, float velocityY) {
        ImageView view = getImageView();
        // Each fling replaces the previous runnable and is posted to the view's message queue.
        CropFlingAnimator flinger = new CropFlingAnimator(view.getContext(), this);
        currentFlingRunnable = flinger;
        flinger.fling(getImageViewWidth(view), getImageViewHeight(view), (int) velocityX, (int) velocityY);
        view.post(currentFlingRunnable);
    }

    @Override
    protected final boolean keepInBounds() {
        View view = getImageView();
        if (view == null) return false;
        Matrix supportMatrix = getDrawMatrix();
        RectF rect = computeDisplayRect(supportMatrix);
        if (rect == null) return false;
        RectF cropRect = this.cropRect;
        // cropRect is captured once, from the first display rect with non-zero size, and stays
        // fixed; ScaleAnimationRunnable compares against it.
        if (cropRect == null && rect.height() != 0.0F && rect.width() != 0.0F) {
            this.cropRect = new RectF(rect);
        }
        float height = rect.height();
        float width = rect.width();
        Rect cropBounds = computeCropBounds();
        float cropHeight = cropBounds.height();
        float widthCrop = cropBounds.width();
        float deltaY;
        // When the image fits vertically, FIT_START aligns its top to 0 and FIT_END aligns its
        // bottom to the bounds height; other scale types pull a stray edge back to the bounds.
        if (height <= cropHeight) {
            switch (scaleType) {
                case FIT_START:
                    deltaY = -rect.top;
                    break;
                case FIT_END:
                    deltaY = cropBounds.height() - height - rect.top;
                    break;
                default:
                    if (rect.top > cropBounds.top) {
                        deltaY = cropBounds.top - rect.top;
                    } else if (cropBounds.bottom > rect.bottom) {
                        deltaY = cropBounds.bottom - rect.bottom;
                    } else deltaY = 0.0F;
                    break;
            }
        } else if (rect.top > cropBounds.top) {
            deltaY = cropBounds.top - rect.top;
        } else if (rect.bottom < cropBounds.bottom) {
            deltaY = cropBounds.bottom - rect.bottom;
        } else deltaY = 0.0F;
        float deltaX;
        if (width <= widthCrop) {
            switch (scaleType) {
                case FIT_START:
                    deltaX = -rect.left;
                    break;
                case FIT_END:
                    deltaX = cropBounds.width() - width - rect.left;
                    break;
                default:
                    if (rect.right > cropBounds.right) {
                        deltaX = -(rect.right - cropBounds.right);
                    } else if (cropBounds.left > rect.left) {
                        deltaX = cropBounds.left - rect.left;
                    } else deltaX = 0.0F;
                    break;
            }
            // Edge codes: 2 means the image fits the width, 0 means the left edge was reached, 1
            // means the right edge, and -1 means neither.
            horizontalScrollEdge = 2;
        } else {
            if (rect.left > cropBounds.left) {
                horizontalScrollEdge = 0;
                deltaX = -(rect.left - cropBounds.left);
            } else if (rect.right < cropBounds.right) {
                horizontalScrollEdge = 1;
                deltaX = cropBounds.right - rect.right;
            } else {
                horizontalScrollEdge = -1;
                deltaX = 0.0F;
            }
        }
        Matrix matrix = suppMatrix;
        matrix.postTranslate(deltaX, deltaY);
        // Below the minimum scale: schedule a scale-up around the image center instead.
        if (getScale() < minScale) {
            float cx = rect.centerX();
            float cy = rect.centerY();
            // Returns false here and on the early null exits, and true only when no scale-up is
            // needed.
            view.post(new ScaleAnimationRunnable(cx, cy));
            return false;
        }
        return true;
    }

    /**
     * Restores the scale to minScale around the point given at construction.
     */
    private final class ScaleAnimationRunnable implements Runnable {
        private final float centerX;
        private final float centerY;

        @Override
        public final void run() {
            if (getImageView() == null) return;
            // widthFits is only computed when heightFits is already true; when the saved crop rect
            // matches the bounds in both dimensions, the scale is set directly.
            boolean heightFits = getCropRect(CropImageTouchHelper.this).height() == getCropBounds(CropImageTouchHelper.this).height();
            boolean widthFits = heightFits && getCropRect(CropImageTouchHelper.this).width() == getCropBounds(CropImageTouchHelper.this).width();
            float t = 1.0F;
            if (heightFits && widthFits) {
                setScale(minScale);
                return;
            }
            float scale = getScale();
            float target = minScale;
            // With t at 1 this reduces to minScale / scale. Example: scale 0.5 and minScale 1 give
            // a factor of 2 applied about the centre.
            float fraction = ((target - getScale()) * t + scale) / getScale();
            onScale(fraction, centerX, centerY);
        }

        ScaleAnimationRunnable(float centerX, float centerY) {
            this.centerX = centerX;
            this.centerY = centerY;
        }
    }

    /**
     * Static accessors that let the inner runnable reach the outer helper's state.
     */
    static RectF getCropRect(CropImageTouchHelper helper) {
        return helper.cropRect;
    }

    static Rect getCropBounds(CropImageTouchHelper helper) {
        return helper.computeCropBounds();
    }

    final void setRectProvider(CropRectProvider provider) {
        this.rectProvider = provider;
    }

    CropImageTouchHelper(ImageView view) {
        super(view, true);
    }
}
