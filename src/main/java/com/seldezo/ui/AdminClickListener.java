/*
 * Sends a view click to one of two actions chosen by kind. Kind 0 moves the channel admin user
 * list to its previous page, and any other kind handles a tap on the emergency countdown dialog.
 */
package com.seldezo.ui;

import android.view.View;

public final class AdminClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public AdminClickListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        // The target must have the type that the kind expects, or the cast throws
        // ClassCastException at click time.
        switch (kind) {
            case 0:
                ChannelAdminUserListActivity.previousPage((ChannelAdminUserListActivity) target);
                return;
            default:
                EmergencyCountdownDialog.onCountdownClicked((EmergencyCountdownDialog) target);
                return;
        }
    }
}
