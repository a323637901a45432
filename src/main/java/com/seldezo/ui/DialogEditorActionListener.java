/*
 * Turns the keyboard's Done action into a positive-button click on the wrapped dialog listener.
 */
package com.seldezo.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.TextView;

public final class DialogEditorActionListener implements TextView.OnEditorActionListener {
    public final DialogInterface.OnClickListener listener;

    public DialogEditorActionListener(DialogInterface.OnClickListener pListener) {
        this.listener = pListener;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // A value of 6 is EditorInfo.IME_ACTION_DONE, and -1 is DialogInterface.BUTTON_POSITIVE;
        // the dialog argument is passed as null.
        if (actionId == 6) {
            this.listener.onClick(null, -1);
            return true;
        } else {
            return false;
        }
    }
}
