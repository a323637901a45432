/*
 * Each click calls DetailsScreen.toggleVox with the bound screen controller and main activity; the
 * clicked view is not passed on.
 */
package com.seldezo.ui;

import android.view.View;

public final class MainButtonClickListener implements View.OnClickListener {
    public final DetailsScreen controller;
    public final MainActivity mainActivity;

    public MainButtonClickListener(DetailsScreen controller, MainActivity mainActivity) {
        this.controller = controller;
        this.mainActivity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        DetailsScreen.toggleVox(controller, mainActivity);
    }
}
