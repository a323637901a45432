/*
 * Dialog button handler that hides the soft keyboard through a given text field and then dismisses
 * the dialog, for any button pressed.
 */
package com.seldezo.ui;

import android.content.DialogInterface;
import android.widget.EditText;

public final class EditTextDialogClickListener implements DialogInterface.OnClickListener {

    public final EditText editText;

    public final BaseDialog baseDialog;

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        EditText editText = this.editText;
        BaseDialog baseDialog = this.baseDialog;
        // The keyboard is hidden through the text field, not through the dialog, before the dialog
        // is dismissed.
        KeyboardUtils.hideViewKeyboard(editText);
        baseDialog.dismiss();
    }

    public EditTextDialogClickListener(EditText editText, BaseDialog baseDialog) {
        this.editText = editText;
        this.baseDialog = baseDialog;
    }
}
