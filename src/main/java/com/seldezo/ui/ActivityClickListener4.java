/*
 * Click listener that hands its DetailsScreen and MainActivity to DetailsScreen.connectChannel
 * each time the view is tapped.
 */
package com.seldezo.ui;

import android.view.View;

public final class ActivityClickListener4 implements View.OnClickListener {
    public final DetailsScreen owner;
    public final MainActivity activity;

    public ActivityClickListener4(DetailsScreen owner, MainActivity activity) {
        this.owner = owner;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        DetailsScreen.connectChannel(owner, activity);
    }
}
