/*
 * Kind 0 enables or disables textView, which must then be a ProgressButton; other kinds show it or
 * hide it with GONE. value must be a non-null Boolean.
 */
package com.seldezo.onboarding.view

import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import com.seldezo.ui.ProgressButton

class ProgressButtonVisibilityObserver(val textView: TextView, val kind: Int) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        when (kind) {
            0 -> (textView as ProgressButton).isEnabled = value as Boolean
            else -> textView.visibility = if (value as Boolean) View.VISIBLE else View.GONE
        }
    }
}
