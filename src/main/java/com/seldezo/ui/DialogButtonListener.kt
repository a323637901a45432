/*
 * Lets a BaseDialog button close its dialog; neither the clicked index w nor kind changes the
 * outcome.
 */
package com.seldezo.ui

import android.content.DialogInterface

class DialogButtonListener(private val dialog: BaseDialog, private val kind: Int) : DialogInterface.OnClickListener {
    override fun onClick(d: DialogInterface?, w: Int) {
        // Every kind dismisses the dialog.
        when (kind) {
            0 -> dialog.dismiss()
            else -> dialog.dismiss()
        }
    }

}
