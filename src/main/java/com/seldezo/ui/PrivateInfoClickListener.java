/*
 * Click handler that sends a tap on any view it is attached to on to the private-info activity's
 * verify handler; the clicked view is not used.
 */
package com.seldezo.ui;

import android.view.View;

public final class PrivateInfoClickListener implements View.OnClickListener {

    public final PrivateInfoActivity activity;

    @Override
    public final void onClick(View view) {
        PrivateInfoActivity.onVerifyClick(this.activity);
    }

    public PrivateInfoClickListener(PrivateInfoActivity privateInfoActivity) {
        this.activity = privateInfoActivity;
    }
}
