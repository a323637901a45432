/*
 * Sends every click on the view to SeldezoActivityBase.onViewClicked for the stored activity,
 * without saying which view was clicked.
 */
package com.seldezo.ui;

import android.view.View;

public final class ActivityClickListener5 implements View.OnClickListener {
    public final SeldezoActivityBase activity;

    public ActivityClickListener5(SeldezoActivityBase activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        SeldezoActivityBase.onViewClicked(this.activity);
    }
}
