/*
 * Draws a bitmap over a solid color fill into a new bitmap, returning the input instead when
 * allocation fails.
 */
package com.seldezo.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import kotlin.jvm.JvmStatic

object BitmapUtils {
    @JvmStatic
    fun tint(bitmap: Bitmap?, color: Int): Bitmap? {
        if (bitmap == null) {
            return null
        }
        // Color 0 returns the same bitmap object.
        if (color == 0) {
            return bitmap
        }
        var tinted: Bitmap
        try {
            tinted = Bitmap.createBitmap(bitmap.width, bitmap.height, bitmap.config ?: Bitmap.Config.ARGB_8888)
        } catch (e: Throwable) {
            return bitmap
        }
        // The fill shows only where the source is transparent or translucent, because the source
        // is drawn over it.
        tinted.eraseColor(color)
        val tintCanvas = Canvas(tinted)
        tintCanvas.drawBitmap(bitmap, 0f, 0f, null)
        tintCanvas.setBitmap(null)
        return tinted
    }
}
