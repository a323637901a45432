package com.seldezo.ui.viewmodel

import android.widget.Spinner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import app.audio.settings.CharSequenceSpinnerAdapter

/**
 * Selection observer which uses the given value to set item selection for the given spinner.
 *
 * @param spinner the spinner to set selection for
 * @param adapter the adapter with the items
 * @param live the live data with the item index value to change <code>spinner</code>'s selection
 */
class SpinnerSelectionRestorer(
    private val spinner: Spinner,
    private val adapter: CharSequenceSpinnerAdapter,
    private val live: MutableLiveData<Int?>
) : Observer<Int?> {

    override fun onChanged(value: Int?) {
        // Ignores the value argument and reads live.value. A null becomes Int.MIN_VALUE, and an
        // empty adapter forces 0.
        val index = if (adapter.count > 0) {
            live.value ?: Int.MIN_VALUE
        } else {
            0
        }
        spinner.setSelection(index, false)
    }
}
