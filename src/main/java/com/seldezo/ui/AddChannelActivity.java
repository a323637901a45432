/*
 * Presents three channel actions, find, create and scan a QR code, and each is allowed only while
 * the client is signed in. Each action starts another activity for a result with its own request
 * code: 21 for find, 31 for create and 13 for scan. Scanning needs camera permission; when it is
 * missing, a permission request is made and onQrPermissionResult either resumes the scan or shows
 * a toast. onActivityResult closes this screen and passes result codes 12, 14 and 22 back to the
 * caller; any other code goes to QR sign-in handling and then to the superclass.
 */
package com.seldezo.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import com.ibnux.banten.R;

import app.icons.Icons;
import app.ui.AppGlobals;
import app.ui.PermissionHelper;
import app.core2.AppState;
import app.chat.AppServices;
import app.language.TextFormatter;

import androidx.annotation.NonNull;

@SuppressLint("Registered")
public class AddChannelActivity extends SeldezoActivity {
	private Button findChannelButton;
	private Button createChannelButton;
	private Button scanChannelButton;

	/**
	 * Shows the not-signed-in toast and returns false, so callers skip the launch.
	 */
	private boolean checkSignedIn() {
		if (!ClientHolder.getClient().isSignedIn()) {
			showToastText(AppState.getLanguageManager().lookupString("error_not_signed_in"));
			return false;
		}
		return true;
	}

	/**
	 * Runs after the permission request; isAlive is checked in both branches so nothing acts on a
	 * finished activity.
	 */
	public static void onQrPermissionResult(AddChannelActivity activity, PermissionHelper permissions) {
		if (permissions.isCameraEnabled()) {
			// Sign-in is checked again at this point before the scanner opens.
			if (activity.isAlive() && activity.checkSignedIn()) {
				activity.startActivityForResult(
					QRCodeCaptureActivity.createIntent(activity, QRCodeCaptureActivity.Mode.ANY, "add_channel"),
					13
				);
			}
			return;
		}
		if (!activity.isAlive()) {
			return;
		}
		activity.showToastText(AppState.getLanguageManager().lookupString("toast_qrcode_permission_error"));
	}

	public static void startCreateChannel(AddChannelActivity activity) {
		if (activity.checkSignedIn()) {
			Intent i = new Intent(activity, ProfileActivity.class);
			i.putExtra("type", "CREATE_CHANNEL");
			i.putExtra("ga_path", "/CreateChannel");
			activity.startActivityForResult(i, 31);
		}
	}

	public static void startFindChannel(AddChannelActivity activity) {
		if (activity.checkSignedIn()) {
			activity.startActivityForResult(new Intent(activity, FindChannelActivity.class), 21);
		}
	}

	public static void startScanQrCode(AddChannelActivity activity) {
		if (activity.checkSignedIn()) {
			PermissionHelper permissions = AppGlobals.getPermissions();
			// With the camera already enabled, the scanner opens directly; otherwise the listener
			// passed to the permission request continues the flow.
			if (permissions.isCameraEnabled()) {
				activity.startActivityForResult(
					QRCodeCaptureActivity.createIntent(activity, QRCodeCaptureActivity.Mode.ANY, "add_channel"),
					13
				);
			} else {
				activity.requestCameraPermission(new ChannelsChangedListener(activity, permissions));
			}
		}
	}

	@Override
	protected final void onLoaded() {
		TextFormatter strings = AppState.getLanguageManager();
		setTitle(strings.lookupString("add_channel_title"));
		// The second-line colour follows night mode: the light secondary colour in night mode and
		// the dark one otherwise.
		int secondLine = ContextCompat.getColor(
			this,
			isNightMode() ? R.color.text_secondary_light : R.color.text_secondary_dark
		);
		findChannelButton.setText(
			UiUtils.joinWithColoredSecondLine(
				strings.lookupString("find_channel_title"),
				strings.lookupString("add_channel_find"),
				secondLine
			)
		);
		createChannelButton.setText(
			UiUtils.joinWithColoredSecondLine(
				strings.lookupString("create_channel_title"),
				strings.lookupString("add_channel_create"),
				secondLine
			)
		);
		scanChannelButton.setText(
			UiUtils.joinWithColoredSecondLine(
				strings.lookupString("scan_channel_title"),
				strings.lookupString("add_channel_scan"),
				secondLine
			)
		);
	}

	@Override
	protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 14 is returned together with its data intent, while 12 and 22 return only the code.
		if (resultCode == 14) {
			setResult(resultCode, data);
			finish();
			return;
		}
		if (resultCode == 22) {
			setResult(resultCode);
			finish();
			return;
		}
		if (resultCode != 12) {
			// Other codes go first to QR sign-in handling; the superclass sees them only when that
			// handling returns false.
			if (!handleQrSignin(resultCode, data)) {
				super.onActivityResult(requestCode, resultCode, data);
			}
			return;
		}
		setResult(resultCode);
		finish();
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.activity_add_channel);
			findChannelButton = findViewById(R.id.add_channel_find);
			createChannelButton = findViewById(R.id.add_channel_create);
			scanChannelButton = findViewById(R.id.add_channel_scan);
			// Missing view ids are turned into an exception, so the catch logs it and closes the
			// screen.
			if (findChannelButton == null || createChannelButton == null || scanChannelButton == null) {
				throw new NullPointerException("layout is broken");
			}
		} catch (Throwable ex) {
			AppGlobals.getLogSink().error("Can't start add channel activity", ex);
			finish();
			return;
		}
		findChannelButton.setOnClickListener(new AddChannelClickListener2(this));
		Icons.setTextDrawable(findChannelButton, "ic_search");
		createChannelButton.setOnClickListener(new AddChannelClickListener(this));
		Icons.setTextDrawable(createChannelButton, "ic_create_channel");
		scanChannelButton.setOnClickListener(new com.seldezo.onboarding.view.MultiActionClickListener(this, 1));
		Icons.setTextDrawable(scanChannelButton, "ic_qrcode");
		// The button block is given the profile picture size as its width.
		UiUtils.setWidth(findViewById(R.id.add_channel_buttons), getProfilePictureSize());
		onLoaded();
		// Restores any dialog that onSaveInstanceState stored.
		restoreDialog(savedInstanceState);
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		findChannelButton = null;
		createChannelButton = null;
		scanChannelButton = null;
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}
		return false;
	}

	@Override
	public final void onResume() {
		super.onResume();
		AppServices.getLogger().trackScreen("/AddChannel", null);
	}

	@Override
	protected final void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored with the instance state so that restoreDialog in onCreate can bring the dialog
		// back.
		saveDialog(outState);
	}
}
