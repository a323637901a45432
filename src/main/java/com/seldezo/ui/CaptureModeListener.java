/*
 * Forwards every change in an observed set to the QR code launcher's permission-result handling,
 * always in network capture mode.
 */
package com.seldezo.ui;

import app.ui.AccountSetObserver;
import app.ui.PermissionHelper;

import java.util.Set;

public final class CaptureModeListener implements AccountSetObserver {

    public final PermissionHelper permissionHelper;

    public final QRCodeCaptureActivity.Mode mode;
    public final QRCodeLauncher launcher;

    public CaptureModeListener(QRCodeLauncher qRCodeLauncher, PermissionHelper permissionHelper) {
        // The mode is fixed at NETWORK; the constructor gives no way to choose another.
        this.mode = QRCodeCaptureActivity.Mode.NETWORK;
        this.launcher = qRCodeLauncher;
        this.permissionHelper = permissionHelper;
    }

    @Override
    public final void onChanged(Set oldValue, Set newValue) {
        QRCodeLauncher.onPermissionResult(this.launcher, this.permissionHelper, this.mode);
    }
}
