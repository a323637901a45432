/*
 * Each click calls DetailsScreen.disconnectChannel with the bound screen controller and main
 * activity; the clicked view plays no part in the action.
 */
package com.seldezo.ui;

import android.view.View;

public final class MainSecondaryClickListener implements View.OnClickListener {
    public final DetailsScreen controller;
    public final MainActivity mainActivity;

    public MainSecondaryClickListener(DetailsScreen controller, MainActivity mainActivity) {
        this.controller = controller;
        this.mainActivity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        DetailsScreen.disconnectChannel(controller, mainActivity);
    }
}
