package com.seldezo.ui.viewmodel

import android.widget.CompoundButton
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * Checked change listener which changes a mutable live data holding a boolean value based on
 * [CompoundButton]'s checked state.
 *
 * @param liveData an optional condition to check before changing the value. If it holds true, the
 *   value is not changed.
 * @param value the value to set when the checkbox state changes and [liveData] does not hold true.
 * @param callback an optional callback to call with the new checked state.
 */
class CheckedToggleListener(
    private val liveData: LiveData<Boolean?>?,
    private val value: MutableLiveData<Boolean?>,
    private val callback: ((Boolean?) -> Unit)?
) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // Writes only when liveData is null or holds false or null. The callback fires with the
        // new state even when the write is skipped.
        if (liveData?.value != true) {
            value.value = isChecked
        }
        callback?.invoke(isChecked)
    }
}
