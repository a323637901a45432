package com.seldezo.ui.viewmodel

import android.widget.Spinner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import app.audio.settings.CharSequenceSpinnerAdapter

/**
 * Selection observer which unconditionally uses the given value to set item selection for the
 * given spinner.
 *
 * @param spinner the spinner to set selection for
 * @param adapter the adapter with the items
 * @param live the live data with the item index value to change <code>spinner</code>'s selection
 */
internal class SpinnerSelectionSyncObserver(
    private val spinner: Spinner,
    private val adapter: CharSequenceSpinnerAdapter,
    private val live: LiveData<Int?>
) : Observer<Int?> {

    override fun onChanged(value: Int?) {
        // Reads live.value rather than the argument. A null becomes Int.MIN_VALUE, an out-of-range
        // position. An empty adapter forces position 0.
        val index = if (adapter.count > 0) {
            live.value ?: Int.MIN_VALUE
        } else {
            0
        }
        spinner.setSelection(index, false)
    }
}
