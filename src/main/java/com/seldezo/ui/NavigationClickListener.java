/*
 * Click listener whose kind picks the target: 0 forwards the view to
 * NotificationsActivity.onBulkButtonClick, any other value calls QRCodeCaptureActivity.goBack. The
 * activity must be of the type its kind expects or the cast throws.
 */
package com.seldezo.ui;

import android.view.View;

public final class NavigationClickListener implements View.OnClickListener {
    public final int kind;
    public final SeldezoActivityBase activity;

    public NavigationClickListener(SeldezoActivityBase activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                NotificationsActivity.onBulkButtonClick((NotificationsActivity) this.activity, view);
                break;
            default:
                QRCodeCaptureActivity.goBack((QRCodeCaptureActivity) this.activity);
                break;
        }
    }
}
