/*
 * Click listener whose actionType picks the action: 0 searches in an AddContactActivity, 1 moves a
 * ChannelAdminUserListActivity to its next page, and any other value confirms exit on an
 * EmergencyExitDialog.
 */
package com.seldezo.ui;

import android.view.View;

public final class ActionClickListener implements View.OnClickListener {
    public final Object target;
    public final int actionType;

    public ActionClickListener(Object target, int actionType) {
        this.actionType = actionType;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (actionType) {
            case 0:
                AddContactActivity activity = (AddContactActivity) this.target;
                CharSequence text = activity.searchField.getText();
                // Null field text becomes an empty string, and the search gets the trimmed text,
                // so "  abc " is searched as "abc".
                activity.searchFor((text == null ? "" : text).toString().trim());
                break;
            case 1:
                ChannelAdminUserListActivity.nextPage((ChannelAdminUserListActivity) target);
                break;
            default:
                EmergencyExitDialog.confirmExit((EmergencyExitDialog) target);
                break;
        }
    }
}
