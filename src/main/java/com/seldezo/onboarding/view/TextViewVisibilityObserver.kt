package com.seldezo.onboarding.view

import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import com.google.android.material.textfield.TextInputLayout

class TextViewVisibilityObserver(val view: View, val kind: Int) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        when (kind) {
            0 -> (view as TextInputLayout).isEnabled = value as Boolean
            else -> {
                val textView = view as TextView
                // false uses GONE, so the view frees its layout space; value must be non-null.
                textView.visibility = if (value as Boolean) View.VISIBLE else View.GONE
            }
        }
    }
}
