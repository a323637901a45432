/*
 * Click listener that starts an invite for a contact list item, handing over the progress bar and
 * button captured at construction.
 */
package com.seldezo.ui;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

public final class BusyButtonClickListener implements View.OnClickListener {
    public final ContactListItem owner;
    public final Button button;
    public final ProgressBar progressBar;

    /**
     * The progress bar comes before the button here, in the same order as in the startInvite call.
     */
    public BusyButtonClickListener(ContactListItem contactListItem, ProgressBar progressBar, Button button) {
        this.owner = contactListItem;
        this.progressBar = progressBar;
        this.button = button;
    }

    @Override
    public final void onClick(View v) {
        ContactListItem.startInvite(this.owner, this.progressBar, this.button);
    }
}
