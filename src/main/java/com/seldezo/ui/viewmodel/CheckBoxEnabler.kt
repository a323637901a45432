/*
 * Enables a compound button only when the observed value is true and the source LiveData, if any,
 * does not currently hold true.
 */
package com.seldezo.ui.viewmodel

import android.widget.CompoundButton
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

class CheckBoxEnabler(

    private val checkBox: CompoundButton,
    private val source: LiveData<Boolean>?

) : Observer<Boolean> {

    override fun onChanged(value: Boolean) {
        checkBox.isEnabled = value == true && source?.value != true
    }

}
