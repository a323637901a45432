/*
 * Enables a spinner only when the observed value is false, the adapter has items, and the source
 * does not currently hold false; a missing source or unset source value does not block it.
 */
package com.seldezo.ui.viewmodel

import android.widget.Spinner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import app.audio.settings.CharSequenceSpinnerAdapter

class InverseSpinnerEnabler(

    private val spinner: Spinner,
    private val source: LiveData<Boolean>?,
    private val adapter: CharSequenceSpinnerAdapter

) : Observer<Boolean> {

    override fun onChanged(value: Boolean) {
        spinner.isEnabled = !value && source?.value != false && !adapter.isEmpty
    }

}
