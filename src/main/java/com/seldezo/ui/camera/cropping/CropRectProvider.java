/*
 * Supplies the rectangle that the crop touch helper keeps the image within.
 */
package com.seldezo.ui.camera.cropping;

import android.graphics.Rect;

interface CropRectProvider {
    public Rect getBounds();
}
