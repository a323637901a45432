/*
 * Keeps the crop window rectangle in view coordinates together with its size limits, and maps
 * touch points to crop handles. hitTest codes corners as 1 to 4, edges as 5 to 8 and the centre as
 * 9, and wraps the code in a CropHandle. The min and max getters turn result-pixel limits into
 * view units by dividing by the scale, then combine them with the window minimums and the image
 * size. setImageBounds and applyOptions (or setMinSize and setMaxSize) must run first for the
 * limits to mean anything; until then the scale defaults to 1.
 */
package com.seldezo.ui.camera.cropping;

import android.graphics.RectF;

final class CropGeometry {
    private final RectF cropRect;
    private float imageWidth;
    private float imageHeight;
    private float scaleX;
    private float scaleY;
    private float minWindowWidth;
    private float minWindowHeight;
    private float minWidth;
    private float minHeight;
    private float maxWidth;
    private float maxHeight;
    private final RectF tempRect;

    // Returns the handle under the given point, or null when the point hits nothing.
    final CropHandle hitTest(float x, float y, float threshold, CropImageView.CropShape shape) {
        // Zero means no handle was hit, so the method returns null.
        int handle = 0;
        if (shape == CropImageView.CropShape.OVAL) {
            // The oval is split into a 3x3 grid with narrow outer bands.
            float sixthWidth = cropRect.width() / 6.0F;
            // Example: a 600-wide oval gives sixthWidth 100, so x below left+100 selects the left
            // column and x from left+500 selects the right one. Points outside the oval still fall
            // into a cell, so this branch never returns null.
            float rightBandStart = cropRect.left + sixthWidth * 5.0F;
            float sixthHeight = cropRect.height() / 6.0F;
            float topBandEnd = cropRect.top + sixthHeight;
            float bottomBandStart = cropRect.top + sixthHeight * 5.0F;
            if (x < cropRect.left + sixthWidth) {
                handle = y < topBandEnd ? 1 : (y < bottomBandStart ? 5 : 3);
            } else if (x < rightBandStart) {
                handle = y < topBandEnd ? 6 : (y < bottomBandStart ? 9 : 8);
            } else {
                handle = y < topBandEnd ? 2 : (y < bottomBandStart ? 7 : 4);
            }
        } else {
            RectF rect;
            rect = cropRect;
            if (isNearPoint(x, y, rect.left, rect.top, threshold)) {
                handle = 1;
            } else if (isNearPoint(x, y, rect.right, rect.top, threshold)) {
                handle = 2;
            } else if (isNearPoint(x, y, rect.left, rect.bottom, threshold)) {
                handle = 3;
            } else if (isNearPoint(x, y, rect.right, rect.bottom, threshold)) {
                handle = 4;
            } else if (x > rect.left && x < rect.right && y > rect.top && y < rect.bottom && !isLargeEnough()) {
                handle = 9;
            } else if (isOnHorizontalEdge(x, y, rect.left, rect.right, rect.top, threshold)) {
                handle = 6;
            } else if (isOnHorizontalEdge(x, y, rect.left, rect.right, rect.bottom, threshold)) {
                handle = 8;
            } else if (isOnVerticalEdge(x, y, rect.left, rect.top, rect.bottom, threshold)) {
                handle = 5;
            } else if (isOnVerticalEdge(x, y, rect.right, rect.top, rect.bottom, threshold)) {
                handle = 7;
            } else if (x > rect.left && x < rect.right && y > rect.top && y < rect.bottom && isLargeEnough()) {
                handle = 9;
            }
        }
        return handle != 0 ? new CropHandle(handle, this, x, y) : null;
    }

    final RectF copyCropRect() {
        // Returns the shared tempRect, not a new object, so the next call overwrites what an
        // earlier caller received.
        tempRect.set(cropRect);
        return tempRect;
    }

    final void setImageBounds(float imageWidth, float imageHeight, float scaleX, float scaleY) {
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    final void applyOptions(CropImageOptions options) {
        this.minWindowWidth = options.minCropWindowWidth;
        this.minWindowHeight = options.minCropWindowHeight;
        this.minWidth = options.minCropResultWidth;
        this.minHeight = options.minCropResultHeight;
        this.maxWidth = options.maxCropResultWidth;
        this.maxHeight = options.maxCropResultHeight;
    }

    final void setMaxSize(int maxWidth, int maxHeight) {
        this.maxWidth = (float) maxWidth;
        this.maxHeight = (float) maxHeight;
    }

    final void setMinSize(int minWidth, int minHeight) {
        this.minWidth = (float) minWidth;
        this.minHeight = (float) minHeight;
    }

    /**
     * Tests a square of side 2*radius around the point rather than a circle.
     */
    private static boolean isNearPoint(float x, float y, float x2, float y2, float radius) {
        return (Math.abs(x - x2) <= radius && Math.abs(y - y2) <= radius);
    }

    private static boolean isOnHorizontalEdge(float x, float y, float left, float right, float edgeY, float radius) {
        return (x > left && x < right && Math.abs(y - edgeY) <= radius);
    }

    private static boolean isOnVerticalEdge(float x, float y, float edgeX, float top, float bottom, float radius) {
        return (Math.abs(x - edgeX) <= radius && y > top && y < bottom);
    }

    final float getMaxCropHeight() {
        // Example: imageHeight 800, maxHeight 4000 and scaleY 4 give 4000/4 = 1000, so the result
        // is capped at 800.
        return Math.min(imageHeight, maxHeight / scaleY);
    }

    final float getMaxCropWidth() {
        return Math.min(imageWidth, maxWidth / scaleX);
    }

    final float getMinCropHeight() {
        // Example: minWindowHeight 50, minHeight 400 and scaleY 4 give max(50, 100) = 100.
        return Math.max(minWindowHeight, minHeight / scaleY);
    }

    final float getMinCropWidth() {
        return Math.max(minWindowWidth, minWidth / scaleX);
    }

    final float getScaleY() {
        return scaleY;
    }

    final float getScaleX() {
        return scaleX;
    }

    final void setCropRect(RectF value) {
        this.cropRect.set(value);
    }

    final boolean isLargeEnough() {
        // True only when both width and height are at least 100.
        return (!(cropRect.width() < 100.0F) && !(cropRect.height() < 100.0F));
    }

    CropGeometry() {
        cropRect = new RectF();
        tempRect = new RectF();
        // Scale starts at 1 so the limit getters avoid dividing by zero before setImageBounds
        // runs.
        scaleX = 1.0F;
        scaleY = 1.0F;
    }
}
