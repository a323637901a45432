/*
 * Routes a click to one of two activity actions chosen by index: 0 launches adding an account and
 * any other value widens the crop. The stored activity must be of the matching subclass, or the
 * cast throws.
 */
package com.seldezo.ui;

import android.view.View;

import com.seldezo.ui.camera.cropping.CameraCropActivity;

public final class ActivityClickListener implements View.OnClickListener {
    public ActivityClickListener(SeldezoActivityBase activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    public final int index;
    public final SeldezoActivityBase activity;

    @Override
    public final void onClick(View v) {
        switch (index) {
            case 0:
                AccountsActivity.launchAddAccount((AccountsActivity)activity);
                break;
            default:
                CameraCropActivity.increaseCropWidth((CameraCropActivity)activity);
                break;
        }
    }
}
