/*
 * Routes a text field's editor action to one of two targets chosen by kind. Kind 0 goes to a
 * static handler on ChannelAdminUserListActivity, and any other value treats the target as a
 * dialog click listener.
 */
package com.seldezo.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

public final class EditorActionDispatcher implements TextView.OnEditorActionListener {
    public final Object target;
    public final int kind;
    
    public EditorActionDispatcher(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        switch (this.kind) {
            case 0: {
                return ChannelAdminUserListActivity.handleEditorAction((ChannelAdminUserListActivity)this.target, actionId);
            }
            default: {
                // The target must be a DialogInterface.OnClickListener here, or the cast throws.
                // The Done action becomes a positive-button click with a null dialog, and other
                // actions are left unconsumed.
                DialogInterface.OnClickListener dialogInterface_onclicklistener = (DialogInterface.OnClickListener)this.target;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    dialogInterface_onclicklistener.onClick(null, DialogInterface.BUTTON_POSITIVE);
                    return true;
                }
                return false;
            }
        }
    }
}
