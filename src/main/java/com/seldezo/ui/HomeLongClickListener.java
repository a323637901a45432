/*
 * Turns a long press into DetailsScreen.sendDefaultAlert for the given screen and MainActivity,
 * and always consumes the press by returning true.
 */
package com.seldezo.ui;

import android.view.View;

public final class HomeLongClickListener implements View.OnLongClickListener {
    public final DetailsScreen owner;

    public final MainActivity activity;

    public HomeLongClickListener(DetailsScreen owner, MainActivity activity) {
        this.owner = owner;
        this.activity = activity;
    }

    @Override
    public final boolean onLongClick(View view) {
        DetailsScreen.sendDefaultAlert(this.owner, this.activity);
        return true;
    }
}
