package com.seldezo.ui;

import android.view.View;

public final class MainSecondaryClickListener implements View.OnClickListener {
    public final ContactsController controller;
    public final MainActivity mainActivity;

    public MainSecondaryClickListener(ContactsController controller, MainActivity mainActivity) {
        this.controller = controller;
        this.mainActivity = mainActivity;
    }

    /**
     * Any click goes to the controller's disconnectChannelMenu; the clicked view is not used.
     */
    @Override
    public final void onClick(View view) {
        ContactsController.disconnectChannelMenu(controller, mainActivity);
    }
}
