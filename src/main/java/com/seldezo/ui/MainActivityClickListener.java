package com.seldezo.ui;

import android.view.View;

public final class MainActivityClickListener implements View.OnClickListener {
    /**
     * Click handler that runs DetailsScreen.disconnectChannel with the screen and activity
     * fixed at construction.
     */
    public final DetailsScreen screen;
    public final MainActivity activity;

    public MainActivityClickListener(DetailsScreen detailsScreen, MainActivity mainActivity) {
        this.screen = detailsScreen;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        DetailsScreen.disconnectChannel(this.screen, this.activity);
    }
}
