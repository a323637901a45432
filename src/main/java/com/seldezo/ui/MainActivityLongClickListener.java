/*
 * Long-press handler that runs DetailsScreen.sendImage with the screen and activity captured at
 * construction, then returns true so the long click counts as consumed.
 */
package com.seldezo.ui;

import android.view.View;

public final class MainActivityLongClickListener implements View.OnLongClickListener {
    public final DetailsScreen screen;
    public final MainActivity activity;

    public MainActivityLongClickListener(DetailsScreen detailsScreen, MainActivity mainActivity) {
        this.screen = detailsScreen;
        this.activity = mainActivity;
    }

    @Override
    public final boolean onLongClick(View view) {
        DetailsScreen.sendImage(this.screen, this.activity);
        return true;
    }
}
