/*
 * Data-binding adapters that map layout attributes to view calls: goneUnless toggles between
 * visible and gone, disabledWhen inverts enabled, showProgress forwards to a ProgressButton, and
 * focusMe defers focus to KeyboardUtils.
 */
package com.seldezo.ui

import android.view.View
import androidx.databinding.BindingAdapter

object ViewBindingAdapters {

    @JvmStatic
    @BindingAdapter("goneUnless")
    fun setGoneUnless(view: View, visible: Boolean) {
        // False uses GONE, so the view takes no layout space.
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }

    @JvmStatic
    @BindingAdapter("disabledWhen")
    fun setDisabledWhen(view: View, disabled: Boolean) {
        view.isEnabled = !disabled
    }

    @JvmStatic
    @BindingAdapter("showProgress")
    fun setShowProgress(centeredButton: ProgressButton, showProgress: Boolean) {
        centeredButton.setShowProgress(showProgress)
    }

    // set focus on the view when window is ready
    @JvmStatic
    @BindingAdapter("focusMe")
    fun setFocusMe(view: View) {
        KeyboardUtils.focusWhenWindowReady(view)
    }
}
