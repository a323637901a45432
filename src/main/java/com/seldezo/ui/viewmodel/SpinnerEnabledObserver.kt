package com.seldezo.ui.viewmodel

import android.widget.Spinner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import app.audio.settings.CharSequenceSpinnerAdapter

/**
 * Enabled state observer which uses the given boolean value together with the other live data value
 * and a non-empty condition for the given spinner. Convenient in scenarios where you want to set up
 * "enabled" dependency between two spinner and/or a compatible component.
 *
 * @param spinner the spinner to change state
 * @param liveData the other live data to test, which must not hold true to allow the given spinner to
 *   change enabled state
 * @param adapter the adapter with possible items
 */
internal class SpinnerEnabledObserver(
    private val spinner: Spinner,
    private val liveData: LiveData<Boolean?>?,
    private val adapter: CharSequenceSpinnerAdapter
) : Observer<Boolean> {

    override fun onChanged(value: Boolean) {
        // Enabled only when value is true, liveData is null or not true, and the adapter has
        // items. A null liveData value does not block it.
        spinner.isEnabled = value && liveData?.value != true && !adapter.isEmpty
    }
}
