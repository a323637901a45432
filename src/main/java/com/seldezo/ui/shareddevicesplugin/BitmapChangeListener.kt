/*
 * Callback a StartShiftProfile notifies when its bitmap changes.
 */
package com.seldezo.ui.shareddevicesplugin

import android.graphics.Bitmap

interface BitmapChangeListener {
    fun onBitmapChanged(bitmap: Bitmap?, hasDefault: Boolean)
}
