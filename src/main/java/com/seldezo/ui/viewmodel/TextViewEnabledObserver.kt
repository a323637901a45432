package com.seldezo.ui.viewmodel

import android.widget.TextView
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

/**
 * Enabled state observer which uses the given boolean value and the other live data value for the
 * given text view. Convenient in scenarios when you want to set up "enabled" dependency between a
 * text view and another component.
 *
 * @param textView the text view to change state
 * @param liveData the other live data to test, which must not hold true to allow the given text view to
 *   change enabled state
 */
internal class TextViewEnabledObserver(
    private val textView: TextView,
    private val liveData: LiveData<Boolean?>?
) : Observer<Boolean> {

    override fun onChanged(value: Boolean) {
        // Re-evaluated only when value changes. A change in liveData alone does not update the
        // view.
        textView.isEnabled = value && liveData?.value != true
    }
}
