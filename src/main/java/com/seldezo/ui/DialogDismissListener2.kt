/*
 * Click listener that dismisses the BaseDialog it was built with; the dialog and button passed to
 * onClick are ignored.
 */
package com.seldezo.ui

import android.content.DialogInterface
import com.seldezo.ui.settings.history.SettingsHistoryActivity

class DialogDismissListener2
    : DialogInterface.OnClickListener {
    private var dialog: BaseDialog? = null
    private var position: Int = 0

    @Override
    public override fun onClick(dialog: DialogInterface?, which: Int) {
        // Every position value ends in dismissing the stored dialog, and a null dialog makes the
        // click do nothing.
        val baseDialog = this.dialog
        when (this.position) {
            0 -> {
                val defaultCode = AllowAnonymousListenersInfoActivity.DEFAULT_CODE
                baseDialog?.dismiss()
            }
            else -> {
                baseDialog?.dismiss()
            }
        }
    }

    constructor(dialog: BaseDialog, position: Int) : super() {
        this.dialog = dialog
        this.position = position
    }

}
