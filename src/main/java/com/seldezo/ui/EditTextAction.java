/*
 * A BaseDialog bound to one text field; when the dialog is ready, it focuses that field once the
 * window is ready.
 */
package com.seldezo.ui;

import android.widget.EditText;

final class EditTextAction extends BaseDialog {
    final EditText textField;

    EditTextAction(EditText text) {
        super(false, true);
        textField = text;
    }

    @Override
    public final void onReady() {
        KeyboardUtils.focusWhenWindowReady(textField);
    }
}
