package com.seldezo.ui;

import android.view.View;

public final class MainButtonClickListener implements View.OnClickListener {
    public final ContactsController controller;
    public final MainActivity mainActivity;

    public MainButtonClickListener(ContactsController controller, MainActivity mainActivity) {
        this.controller = controller;
        this.mainActivity = mainActivity;
    }

    /**
     * Any click toggles VOX through the controller; the clicked view is not used.
     */
    @Override
    public final void onClick(View view) {
        ContactsController.toggleVox(controller, mainActivity);
    }
}
