/*
 * Click listener that runs the given lambda, ignoring which dialog or button fired it.
 */
package com.seldezo.ui.shareddevicesplugin

import android.content.DialogInterface

class PositiveActionOnClickListener(private val positive: () -> Unit) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        positive()
    }
}
