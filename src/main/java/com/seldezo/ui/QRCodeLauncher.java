/*
 * Launches the QR scanner in NETWORK mode with "sign_on" from an activity, first obtaining camera
 * permission if needed. start launches at once when the camera is allowed; otherwise it asks the
 * activity for permission with a CaptureModeListener. onPermissionResult then either launches or
 * shows a localized toast, and does nothing once the activity is no longer alive.
 */
package com.seldezo.ui;

import android.content.Intent;

import app.core2.AppState;
import app.ui.AppGlobals;
import app.ui.PermissionHelper;

public final class QRCodeLauncher {
	private final SeldezoActivity activity;

	QRCodeLauncher(SeldezoActivity activity) {
		this.activity = activity;
	}

	public static void onPermissionResult(QRCodeLauncher launcher, PermissionHelper permissionHelper, QRCodeCaptureActivity.Mode mode) {
		if (permissionHelper.isCameraEnabled()) {
			if (launcher.activity.isAlive()) {
				launcher.launchScanner(mode);
			}
		} else {
			if (launcher.activity.isAlive()) {
				launcher.activity.showToastText(AppState.getLanguageManager().lookupString("toast_qrcode_permission_error"));
			}
		}
	}

	private void launchScanner(QRCodeCaptureActivity.Mode mode) {
		try {
			Intent intent = QRCodeCaptureActivity.createIntent(this.activity, mode, "sign_on");
			// Request code 11 identifies the scanner result in the activity's onActivityResult.
			// Launch failures are logged, not rethrown.
			this.activity.startActivityForResult(intent, 11);
		} catch (Throwable e) {
			AppGlobals.getLogSink().error("(ASO) Failed to launch QR scanner", e);
		}
	}

	final void start() {
		QRCodeCaptureActivity.Mode mode = QRCodeCaptureActivity.Mode.NETWORK;
		PermissionHelper permissionHelper = AppGlobals.getPermissions();
		if (permissionHelper.isCameraEnabled()) {
			launchScanner(mode);
			return;
		}
		activity.requestCameraPermission(new CaptureModeListener(this, permissionHelper));
	}
}
