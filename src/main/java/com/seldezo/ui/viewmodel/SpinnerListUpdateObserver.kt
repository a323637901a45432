package com.seldezo.ui.viewmodel

import android.widget.Spinner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import app.audio.settings.CharSequenceSpinnerAdapter

/**
 * List change observer which uses two given conditional values and a non-empty condition for
 * the given spinner to dynamically set proper enabled state and proper selection.
 *
 * @param spinner the spinner in question to set up
 * @param adapter the adapter for the given spinner
 * @param enabledSource the first condition data where the "enabled" state should be true
 * @param disabledSource the second condition data, where the "disabled" state should be false
 * @param selectionSource the source to get selection from. Once the list of items is updated, the
 *   spinner selection will be synchronized with the value of this data
 * @param callback an additional callback which is notified about the selected item position
 */
class SpinnerListUpdateObserver(
    private val spinner: Spinner,
    private val adapter: CharSequenceSpinnerAdapter,
    private val enabledSource: LiveData<Boolean?>?,
    private val disabledSource: LiveData<Boolean?>?,
    private val selectionSource: LiveData<Int?>,
    private val callback: ((Int) -> Unit)
) : Observer<List<String>> {

    override fun onChanged(items: List<String>) {
        // Detached first so that setItems and setSelection below do not report a selection to
        // callback.
        spinner.onItemSelectedListener = null
        // An empty list becomes one blank entry so the spinner has something to show; it is
        // disabled below in that case.
        adapter.setItems(if (items.isNotEmpty()) items else listOf(""))
        spinner.isEnabled = enabledSource?.value != false && disabledSource?.value != true && items.isNotEmpty()
        // A null selection becomes Int.MIN_VALUE. With no items, 0 points at the blank entry.
        val selection = if (items.isNotEmpty()) selectionSource.value ?: Int.MIN_VALUE else 0
        spinner.setSelection(selection, false)
        // Reattached only for real items, so the blank entry is never reported.
        if (items.isNotEmpty()) {
            spinner.onItemSelectedListener = ItemSelectedListener(callback)
        }
    }
}
