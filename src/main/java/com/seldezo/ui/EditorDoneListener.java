/*
 * Forwards the keyboard's Done action to a dialog click listener as a positive-button click, so
 * pressing Done in a text field acts like confirming the dialog.
 */
package com.seldezo.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

public final class EditorDoneListener implements TextView.OnEditorActionListener {
    public EditorDoneListener(DialogInterface.OnClickListener listener) {
        clickListener = listener;
    }

    public final DialogInterface.OnClickListener clickListener;

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        DialogInterface.OnClickListener listener = clickListener;
        boolean result = false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // Passes null as the dialog, so the listener must not use it.
            listener.onClick(null, DialogInterface.BUTTON_POSITIVE);
            result = true;
        }
        return result;
    }
}
