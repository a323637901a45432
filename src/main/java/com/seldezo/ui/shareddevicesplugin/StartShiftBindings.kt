/*
 * Data-binding adapters that route layout attributes to a StartShiftProfile: a listener attribute,
 * a theme flag and a bitmap.
 */
package com.seldezo.ui.shareddevicesplugin

import android.graphics.Bitmap
import androidx.databinding.BindingAdapter

object StartShiftBindings {
    @JvmStatic
    @BindingAdapter("onBitmapChanged")
    fun bindOnBitmapChanged(view: StartShiftProfile, oldValue: BitmapChangeListener?, newValue: BitmapChangeListener?) {
        if (oldValue != null) {
            view.removeListener(oldValue)
        }
        if (newValue != null) {
            view.addListener(newValue)
        }
    }

    @JvmStatic
    @BindingAdapter("lightTheme")
    fun bindLightTheme(profile: StartShiftProfile, value: Boolean) {
        profile.setLightTheme(value)
    }

    @JvmStatic
    @BindingAdapter("bitmap")
    fun bindBitmap(view: StartShiftProfile, value: Bitmap?) {
        view.setBitmap(value)
    }
}
