/*
 * Dispatches a click by kind, casting target to the type that kind expects. Kind 0 opens QR
 * scanning on AddUserActivity, 1 opens the upsell link on ConsumerUpsellActivity, and 2 runs the
 * ChatController action. Any other value reports from ProfileActivity. A target of the wrong type
 * throws ClassCastException.
 */
package com.seldezo.ui;

import android.view.View;

import java.util.Objects;

import app.ui.AppGlobals;
import app.ui.PermissionHelper;

public final class MultiActionClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public MultiActionClickListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 1:
                ConsumerUpsellActivity.openUpsellLink((ConsumerUpsellActivity) target, view);
                break;
            default:
                ProfileActivity.onReportClicked((ProfileActivity) target);
                break;
            case 2:
                ChatController.onActionClick((ChatController) target);
                break;
            case 0:
                AddUserActivity a = (AddUserActivity) target;
                Objects.requireNonNull(a);
                KeyboardUtils.hideKeyboard(a);
                PermissionHelper p = AppGlobals.getPermissions();
                // With camera access, the scanner starts with request code 11. Without it, a
                // permission request is made, and QrPermissionCallback starts the scanner once
                // access is granted.
                if (p.isCameraEnabled()) {
                    a.startActivityForResult(QRCodeCaptureActivity.createIntent(a, QRCodeCaptureActivity.Mode.ANY, "add_contact"), 11);
                } else {
                    a.requestCameraPermission(new QrPermissionCallback(a, p));
                }
                break;
        }
    }
}
