package com.seldezo.ui

import android.content.DialogInterface

class DialogButtonListener(private val dialog: BaseDialog, private val kind: Int) : DialogInterface.OnClickListener {
    override fun onClick(d: DialogInterface?, w: Int) {
        // Kind 0 dismisses through DialogBase, and the cast fails if the dialog is not one. Any
        // other kind uses BaseDialog.dismiss.
        when (kind) {
            0 -> (dialog as DialogBase).dismiss()
            else -> dialog.dismiss()
        }
    }

}
