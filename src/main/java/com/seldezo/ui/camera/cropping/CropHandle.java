package com.seldezo.ui.camera.cropping;

import android.graphics.RectF;

/**
 * The part of the crop window a touch grabbed: a corner (1 top left, 2 top right, 3 bottom left,
 * 4 bottom right), an edge (5 left, 6 top, 7 right, 8 bottom) or the whole window (9). Moving it
 * reshapes the window inside the image bounds.
 */
final class CropHandle {
    private final int kind;
    private final CropGeometry geometry;
    private float lastX;
    private float lastY;

    CropHandle(int kind, CropGeometry geometry, float x, float y) {
        this.kind = kind;
        this.geometry = geometry;
        this.lastX = x;
        this.lastY = y;
    }

    /** A fixed aspect ratio (width / height, 0 for free) keeps the window's shape on a corner drag. */
    void move(float x, float y, RectF bounds, float snapRadius, float aspectRatio) {
        float dx = x - lastX;
        float dy = y - lastY;
        lastX = x;
        lastY = y;
        RectF rect = new RectF(geometry.copyCropRect());
        float minWidth = geometry.getMinCropWidth();
        float minHeight = geometry.getMinCropHeight();
        if (kind == 9) {
            dx = Math.max(bounds.left - rect.left, Math.min(bounds.right - rect.right, dx));
            dy = Math.max(bounds.top - rect.top, Math.min(bounds.bottom - rect.bottom, dy));
            rect.offset(dx, dy);
            geometry.setCropRect(rect);
            return;
        }
        if (kind == 1 || kind == 3 || kind == 5) rect.left = snap(Math.min(rect.left + dx, rect.right - minWidth), bounds.left, snapRadius);
        if (kind == 2 || kind == 4 || kind == 7) rect.right = snap(Math.max(rect.right + dx, rect.left + minWidth), bounds.right, snapRadius);
        if (kind == 1 || kind == 2 || kind == 6) rect.top = snap(Math.min(rect.top + dy, rect.bottom - minHeight), bounds.top, snapRadius);
        if (kind == 3 || kind == 4 || kind == 8) rect.bottom = snap(Math.max(rect.bottom + dy, rect.top + minHeight), bounds.bottom, snapRadius);
        rect.intersect(bounds);
        if (aspectRatio > 0) {
            // The height follows the width; the moved corner's opposite stays in place.
            float height = Math.min(rect.width() / aspectRatio, kind == 3 || kind == 4 || kind == 8 ? bounds.bottom - rect.top : rect.bottom - bounds.top);
            float width = height * aspectRatio;
            if (kind == 1 || kind == 3 || kind == 5) rect.left = rect.right - width; else rect.right = rect.left + width;
            if (kind == 1 || kind == 2 || kind == 6) rect.top = rect.bottom - height; else rect.bottom = rect.top + height;
        }
        geometry.setCropRect(rect);
    }

    private static float snap(float value, float edge, float radius) {
        return Math.abs(value - edge) <= radius ? edge : value;
    }
}
