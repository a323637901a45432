/*
 * Adapts an AdapterView selection listener to a plain callback that receives the selected
 * position; clearing the selection calls nothing.
 */
package com.seldezo.ui.viewmodel

import android.view.View
import android.widget.AdapterView

class ItemSelectedListener(

    private val callback: (Int) -> Unit

) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        callback.invoke(position)
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}

}
