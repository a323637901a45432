/*
 * Runs after a camera permission request from AddUserActivity, and checks the current camera state
 * rather than the granted and denied sets it receives. With camera access, it starts QR scanning
 * with request code 11, the same code as the direct path. Without access, it shows a localized
 * error toast.
 */
package com.seldezo.ui;

import android.content.Intent;

import java.util.Objects;
import java.util.Set;

import app.core2.AppState;
import app.ui.AccountSetObserver;
import app.ui.PermissionHelper;

public final class QrPermissionCallback implements AccountSetObserver {
    public final AddUserActivity activity;
    public final PermissionHelper permissions;

    public QrPermissionCallback(AddUserActivity activity, PermissionHelper permissions) {
        this.activity = activity;
        this.permissions = permissions;
    }

    @Override
    public final void onChanged(Set granteds, Set denieds) {
        SeldezoActivityBase activity = this.activity;
        PermissionHelper permissions = this.permissions;
        Objects.requireNonNull(activity);
        if (permissions.isCameraEnabled()) {
            // Both branches do nothing once the activity is no longer alive.
            if (activity.isAlive()) {
                Intent intent = QRCodeCaptureActivity.createIntent(activity, QRCodeCaptureActivity.Mode.ANY, "add_contact");
                activity.startActivityForResult(intent, 11);
            }
        }
        else if (activity.isAlive())
            activity.showToastText(AppState.getLanguageManager().getString("toast_qrcode_permission_error"));
    }
}
