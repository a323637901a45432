/*
 * One click listener whose kind picks the action: 0 dismisses a ChatController, 1 opens
 * AddAccountActivity for a result from an AccountsPanel's activity, and any other value opens the
 * listeners-info screen from a ProfileActivity. The target is cast to the type its kind expects,
 * so a mismatched pair throws ClassCastException on click.
 */
package com.seldezo.ui;

import android.content.Intent;
import android.view.View;

public final class ButtonClickDispatcher implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ButtonClickDispatcher(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                ChatController.handleDismiss((ChatController) this.target);
                break;
            case 1: {
                SeldezoActivityBase activity = ((AccountsPanel) this.target).activity;
                if (activity != null) {
                    // Request code 8 is how this result is recognised when it comes back to the
                    // activity.
                    activity.startActivityForResult(new Intent(activity, AddAccountActivity.class), 8);
                }
                break;
            }
            default: {
                SeldezoActivityBase activity = (ProfileActivity) this.target;
                activity.startActivity(SeldezoBaseApplication.getInstance().getListenersInfoIntent(activity));
                break;
            }
        }
    }
}
