/*
 * Click listener that dismisses the given BaseDialog, ignoring which dialog or button fired it.
 */
package com.seldezo.ui.shareddevicesplugin

import android.content.DialogInterface
import com.seldezo.ui.BaseDialog

class DismissDialogOnClickListener(private val dialog: BaseDialog) : DialogInterface.OnClickListener {
    override fun onClick(d: DialogInterface?, i: Int) {
        dialog.dismiss()
    }
}
