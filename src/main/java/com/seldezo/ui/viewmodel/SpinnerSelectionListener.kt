package com.seldezo.ui.viewmodel

import android.view.View
import android.widget.AdapterView
import androidx.lifecycle.MutableLiveData

/**
 * Spinner selection observer which changes a mutable live data holding an int value based on [Spinner]'s selected
 * item position.
 */
class SpinnerSelectionListener(private val data: MutableLiveData<Int?>) : AdapterView.OnItemSelectedListener {

    override fun onNothingSelected(parent: AdapterView<*>?) {
        // Nothing to do.
    }

    /**
     * Stores the raw position without checking it. When nothing is selected, the last value is
     * kept.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        data.value = position
    }
}
