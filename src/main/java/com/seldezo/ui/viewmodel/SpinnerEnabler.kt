/*
 * Enables a spinner only when the observed value is true, the optional source LiveData does not
 * currently hold true, and the adapter reports items, so an empty adapter keeps it disabled.
 */
package com.seldezo.ui.viewmodel

import android.widget.Spinner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import app.audio.settings.CharSequenceSpinnerAdapter

class SpinnerEnabler(

    private val spinner: Spinner,
    private val source: LiveData<Boolean>?,
    private val adapter: CharSequenceSpinnerAdapter

) : Observer<Boolean> {

    override fun onChanged(value: Boolean) {
        spinner.isEnabled = value && source?.value != true && !adapter.isEmpty
    }

}
