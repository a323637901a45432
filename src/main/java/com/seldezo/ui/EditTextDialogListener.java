/*
 * Dialog button handler that hides the soft keyboard for its `EditText`, then dismisses the
 * dialog. The same handling applies whichever button was pressed.
 */
package com.seldezo.ui;

import android.content.DialogInterface;
import android.widget.EditText;

public final class EditTextDialogListener
implements DialogInterface.OnClickListener
{
    public final EditText editText;
    public final BaseDialog dialog;

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        EditText editText = this.editText;
        BaseDialog dialog = this.dialog;
        KeyboardUtils.hideViewKeyboard(editText);
        dialog.dismiss();
    }

    public EditTextDialogListener(EditText editText, BaseDialog dialog) {
        this.editText = editText;
        this.dialog = dialog;
    }
}
