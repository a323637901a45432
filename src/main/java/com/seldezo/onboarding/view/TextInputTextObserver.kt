/*
 * Sets the layout's field text only when it differs, so an equal value leaves the field and its
 * cursor untouched.
 */
package com.seldezo.onboarding.view

import androidx.lifecycle.Observer
import com.google.android.material.textfield.TextInputLayout

class TextInputTextObserver(private val layout: TextInputLayout) : Observer<String?> {
    override fun onChanged(value: String?) {
        if (layout.editText?.text?.toString() != value) {
            layout.editText?.setText(value)
        }
    }
}
