/*
 * Enables a seek bar only when the observed value is true and the optional source LiveData does
 * not currently hold true.
 */
package com.seldezo.ui.viewmodel

import android.widget.SeekBar
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

class SeekBarEnabler(

    private val seekBar: SeekBar,
    private val source: LiveData<Boolean>?

) : Observer<Boolean> {

    override fun onChanged(value: Boolean) {
        seekBar.isEnabled = value && source?.value != true
    }

}
