/*
 * Mirrors each observed Boolean into a compound button's checked state and keeps a
 * CheckedToggleListener attached for user changes.
 */
package com.seldezo.ui.viewmodel

import android.widget.CompoundButton
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

class CheckBoxBinder(

    private val checkBox: CompoundButton,
    private val source: LiveData<Boolean?>?,
    private val value: MutableLiveData<Boolean?>,
    private val callback: ((Boolean?) -> Unit)?

) : Observer<Boolean> {

    override fun onChanged(value: Boolean) {
        // The listener is removed first so that setting isChecked is not reported as a user
        // toggle; a new listener is attached afterwards.
        checkBox.setOnCheckedChangeListener(null)
        checkBox.isChecked = value
        checkBox.setOnCheckedChangeListener(CheckedToggleListener(source, this.value, callback))
    }

}
