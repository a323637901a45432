package com.seldezo.ui.viewmodel

import android.widget.Spinner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import app.audio.settings.CharSequenceSpinnerAdapter

/**
 * List change observer which uses two given conditional values and a non-empty condition for
 * the given spinner to dynamically set proper enabled state and proper selection.
 *
 * Unlike [SpinnerListUpdateObserver], this one actually binds the selection value.
 *
 * @param spinner the spinner in question to set up
 * @param adapter the adapter for the given spinner
 * @param enabledSource the first condition data where the "enabled" state should be true
 * @param disabledSource the second condition data, where the "disabled" state should be false
 * @param selectionSource the source to get selection from. Once the list of items is updated, the
 *   spinner selection will be synchronized with the value of this data
 */
class SpinnerListUpdateWithSelection(
    private val spinner: Spinner,
    private val adapter: CharSequenceSpinnerAdapter,
    private val enabledSource: LiveData<Boolean?>?,
    private val disabledSource: LiveData<Boolean?>?,
    private val selectionSource: MutableLiveData<Int?>
) : Observer<List<String>> {

    override fun onChanged(items: List<String>) {
        // Detached so that setItems and setSelection below do not write back into selectionSource.
        spinner.onItemSelectedListener = null
        adapter.setItems(if (items.isNotEmpty()) items else listOf(""))
        spinner.isEnabled = enabledSource?.value != false && disabledSource?.value != true && items.isNotEmpty()
        // For example, with items present and selectionSource holding 2, position 2 is selected; a
        // null value gives Int.MIN_VALUE, and no items give 0.
        val selection: Int = if (items.isNotEmpty()) selectionSource.value ?: Int.MIN_VALUE else 0
        spinner.setSelection(selection, false)
        // Reattached only for real items. From then on, user picks update selectionSource, which
        // can in turn notify its other observers.
        if (items.isNotEmpty()) {
            spinner.onItemSelectedListener = SpinnerSelectionListener(selectionSource) // Binds changes to the live data.
        }
    }
}
