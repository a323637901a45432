/*
 * Click listener that ignores the view and passes the stored ActionBarController to its static
 * onIncomingClick.
 */
package com.seldezo.ui;

import android.view.View;

public final class PrimaryClickListener implements View.OnClickListener {
    public final ActionBarController target;

    public PrimaryClickListener(ActionBarController component) {
        this.target = component;
    }

    @Override
    public final void onClick(View view) {
        // Every click calls openIncoming on the stored ActionBarController.
        ActionBarController.onIncomingClick(this.target);
    }
}
