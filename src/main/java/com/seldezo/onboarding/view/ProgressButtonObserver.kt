/*
 * Kind 0 sets a ProgressButton's progress display from a non-null Boolean; other kinds pass a
 * nullable String to TextHolder.onTextChanged.
 */
package com.seldezo.onboarding.view

import androidx.lifecycle.Observer
import app.caldalor.TextHolder
import com.seldezo.ui.ProgressButton

class ProgressButtonObserver(val target: Any, val kind: Int) : Observer<Any?> {
    override fun onChanged(t: Any?) {
        when (kind) {
            0 -> (target as ProgressButton).setShowProgress(t as Boolean)
            else -> TextHolder.onTextChanged(target as TextHolder, t as String?)
        }
    }
}
