/*
 * Declares the operations of a zoomable photo view. It exposes three scale levels and the current
 * scale, the display rectangle and visible bitmap, and setters for long-click, scale, fling,
 * matrix, photo, view and double-tap listeners. It also covers rotation and reading or replacing
 * the display matrix. The listener types are nested in Attacher, so callers of this interface also
 * depend on that class.
 */
package com.seldezo.ui.photoview;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.View;
import android.widget.ImageView;

public interface PhotoViewApi {
    boolean isZoomable();
    float getMediumScale();
    float getMaximumScale();
    float getMinimumScale();
    float getScale();
    ImageView.ScaleType getScaleType();
    Bitmap getVisibleBitmap();
    RectF getDisplayRect();
    void setAllowParentInterceptOnEdge(boolean allowParentInterceptOnEdge);
    void setMinimumScale(float minimumScale);
    void setMediumScale(float mediumScale);
    void setMaximumScale(float maximumScale);
    /**
     * Sets the minimum, medium and maximum levels in one call, the same three levels that
     * DoubleTapGestureListener cycles through on an Attacher.
     */
    void setScaleLevels(float minimumScale, float mediumScale, float maximumScale);
    public void setOnLongClickListener(View.OnLongClickListener l);
    public void setOnScaleChangeListener(Attacher.OnScaleChangeListener onScaleChangeListener);
    public void setOnSingleFlingListener(Attacher.OnSingleFlingListener onSingleFlingListener);
    public void setOnMatrixChangeListener(Attacher.OnMatrixChangeListener onMatrixChangeListener);
    void setOnPhotoTapListener(Attacher.OnPhotoTapListener onPhotoTapListener);
    public void setOnViewTapListener(Attacher.OnViewTapListener onViewTapListener);
    void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener onDoubleTapListener);
    /**
     * The three overloads differ in whether the change is animated and whether it centers on a
     * given focal point.
     */
    void setScale(float scale);
    void setScale(float scale, boolean animate);
    void setScale(float scale, float focalX, float focalY, boolean animate);
    void setZoomable(boolean zoomable);
    void setZoomTransitionDuration(int milliseconds);
    void setScaleType(ImageView.ScaleType scaleType);
    void setRotationTo(float rotationDegree);
    void setRotationBy(float rotationDegree);
    /**
     * Returns the object that actually performs these operations, typed as this interface.
     */
    PhotoViewApi getAttacher();

    /**
     * Both matrix methods take a caller-owned Matrix and report success with a boolean.
     */
    boolean updateSuppMatrix(Matrix matrix);
    boolean getDisplayMatrix(Matrix matrix);
    void setDisplayMatrix(Matrix matrix);

}
