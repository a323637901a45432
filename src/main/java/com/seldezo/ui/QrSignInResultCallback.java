/*
 * Receives the credentials obtained from a sign-in QR code. On success it marks the capture
 * activity's scanning as disabled, returns username, password, token type, token and network URL
 * as a RESULT_SIGNIN result, and finishes the activity. On error it shows a sign-in error on that
 * activity.
 */
package com.seldezo.ui;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.content.Intent;

import accounts.ServiceKind;
import app.chat.CredentialsRequester;
import app.core2.AppState;

final class QrSignInResultCallback implements CredentialsRequester.CredentialsListener {

	QrSignInResultCallback(final QRCodeCaptureActivity activity, final String networkUrl) {
		this.activity = activity;
		this.networkUrl = networkUrl;
	}

	@Override
	public final void onCredentials(@NonNull String name, @NonNull String username, @Nullable String password, @Nullable String token, @Nullable ServiceKind serviceKind, @Nullable String details, @Nullable String moreDetails) {
		QRCodeCaptureActivity activity = this.activity;
		String networkUrl = this.networkUrl;
		// Set before the result is built, so scanning stays disabled even if building the result
		// fails.
		activity.scanDisabled = true;

		try {
			Intent intent = new Intent();
			intent.putExtra("username", username);
			intent.putExtra("password", password);
			// When the service kind is missing, the Seldezo key is used.
			intent.putExtra("tokenType", serviceKind != null ? serviceKind.getKey() : ServiceKind.Seldezo.getKey());
			intent.putExtra("token", token);
			intent.putExtra("com.seldezo.networkUrl", networkUrl);
			activity.setResult(QRCodeCaptureActivity.RESULT_SIGNIN, intent);
		} catch (Exception ignored) {

		}
		activity.finish();
	}

	@Override
	public final void onError(int code) {
		String error;
		// Code 1 selects the invalid-sign-in text, and any other code selects the generic failure
		// text.
		if (code != 1) {
			error = AppState.getLanguageManager().lookupString("qr_capture_failed_signin");
		} else {
			error = AppState.getLanguageManager().lookupString("qr_capture_invalid_signin");
		}

		QRCodeCaptureActivity.showScanError(this.activity, error);
	}

	private final QRCodeCaptureActivity activity;
	private final String networkUrl;
}
