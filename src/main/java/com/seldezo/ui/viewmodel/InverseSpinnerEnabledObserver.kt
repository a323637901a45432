package com.seldezo.ui.viewmodel

import android.widget.Spinner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import app.audio.settings.CharSequenceSpinnerAdapter

/**
 * Enabled state observer which uses the given boolean value together with the other live data value
 * and a non-empty condition for the given spinner. Works as an invert of [SpinnerEnabledObserver].
 * Convenient in scenarios where you want to set up "enabled" dependency between two spinner and/or a
 * compatible component.
 *
 * @param spinner the spinner to change state
 * @param liveData the other live data to test, which must not hold false to allow the given spinner to
 *   change enabled state
 * @param adapter the adapter with possible items
 */
internal class InverseSpinnerEnabledObserver(
    private val spinner: Spinner,
    private val liveData: LiveData<Boolean?>?,
    private val adapter: CharSequenceSpinnerAdapter
) : Observer<Boolean> {

    override fun onChanged(value: Boolean) {
        // The inverse of SpinnerEnabledObserver: enabled when value is false, liveData is null or
        // not false, and the adapter has items.
        spinner.isEnabled = value.not() && liveData?.value != false && !adapter.isEmpty
    }
}
