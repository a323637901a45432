/*
 * Runs an activity with an invisible theme that asks for runtime permissions chosen by intent
 * flags, then closes. The request is tried on initialization and on every resume, but only the
 * first call made while the activity is alive and the app is ready does any work, because
 * checkPending is cleared then. The flags select one of three modes: a vital set, location, or
 * microphone. Where a request starts, a finisher object passed with it handles the outcome; where
 * a dialog is shown, the activity stays open. Otherwise it finishes at once.
 */
package com.seldezo.sdk;

import app.core2.AppState;
import android.Manifest;
import android.annotation.SuppressLint;
import android.os.Bundle;

import app.statebroadcast.DialogActionListener;
import app.statebroadcast.DialogClickListener;
import app.statebroadcast.PermissionsDeniedFinisher;
import app.statebroadcast.PermissionsGrantedFinisher;
import app.statebroadcast.PermissionsRetryFinisher;
import app.language.TextFormatter;
import app.ui.AppGlobals;
import app.ui.PermissionHelper;

import com.ibnux.banten.R;
import com.seldezo.ui.BaseDialog;
import com.seldezo.ui.Refreshable;
import com.seldezo.ui.UiUtils;
import com.seldezo.ui.SeldezoActivityBase;

import java.util.HashSet;
import java.util.Set;

public class PermissionsActivity extends SeldezoActivityBase implements Refreshable {

	/**
	 * The same value as RESULT_CANCELED.
	 */
	public static final int RESULT_NONE = RESULT_CANCELED;

	/**
	 * Set in onCreate and cleared on the first real attempt, so returning from the system
	 * permission dialog does not ask again.
	 */
	private boolean checkPending;
	
	/**
	 * Replaces any open dialog with one offering the app-manager action and a close button; the
	 * activity stays open until one is used.
	 */
	@Override
	protected final void showMicPermissionError() {
        dismissDialogs();
        TextFormatter languageManager = AppState.getLanguageManager();
        String errorTitle = languageManager.lookupString("mic_permission_error");
        String errorMessage = languageManager.lookupString("mic_permission_error_info");
        BaseDialog dialog = new BaseDialog(this);
        dialog.setMessage(errorMessage);
        setCurrentDialog(dialog.create(this, errorTitle, null, false));
        dialog.addPositiveButton(languageManager.lookupString("mic_permission_error_app_manager"), new DialogActionListener(this, dialog, 0));
        dialog.addNegativeButton(languageManager.lookupString("button_close"), null, new DialogClickListener(this, dialog, 0));
        dialog.show();
        UiUtils.markDialogTagged(dialog.getDialog());
    }

	@Override
	public final void onInitialized() {
		super.onInitialized();
		requestNeededPermissions();
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
        // Night mode is read from config first, because the theme it selects must be set before
        // super.onCreate.
        setNightMode(AppState.getConfig().booleanEntryAlias().getValue());
		setTheme(isNightMode() ? R.style.Invisible_White : R.style.Invisible_Black);
		super.onCreate(savedInstanceState);
		checkPending = true;
	}

	@Override
	protected final void onResume() {
		super.onResume();
		requestNeededPermissions();
	}
	
	@SuppressLint("NewApi")
	private void requestNeededPermissions() {
		if (!isAlive() || !checkPending) {
			return;
		}
		if (!AppState.isReady()) {
			return;
		}
		checkPending = false;
		PermissionHelper permissions = AppGlobals.getPermissions();

		if (getIntent().getBooleanExtra("REQUEST_VITAL_PERMISSIONS", false))
		{
			HashSet<String> permissionAry = new HashSet<>();
			permissionAry.add(Manifest.permission.RECORD_AUDIO);
			permissionAry.add(Manifest.permission.READ_PHONE_STATE);
			permissionAry.add(Manifest.permission.ACCESS_FINE_LOCATION);
			permissionAry.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
			permissionAry.add(Manifest.permission.BLUETOOTH_SCAN);
			permissionAry.add(Manifest.permission.BLUETOOTH_CONNECT);
			// Storage write permission is added only when the helper's isAtMostApi30 check passes.
			if (permissions.isAtMostApi30())
			{
				permissionAry.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}

			// Only the missing permissions are requested; when none are missing, the activity
			// finishes.
			Set<String> permissionSet = permissions.filterMissing(permissionAry);
			if (!permissionSet.isEmpty()) {
				// A true return means a request started and its finisher takes over; false falls
				// through to finish.
				if (requestPermissions(false, permissionSet, new PermissionsDeniedFinisher(this))) {
					return;
				}
			}

		}
		else if (getIntent().getBooleanExtra("PERMISSION_LOCATION", false)) {
			// A request is made when GPS is off or the helper's Bluetooth check fails.
			if (!permissions.isGpsEnabled() || !permissions.isBluetoothGranted()) {
				if (requestPermissions(false, Set.of(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION), new PermissionsGrantedFinisher(this))) {
					return;
				}
			}
		} else if (getIntent().getBooleanExtra("PERMISSION_MICROPHONE", false)) {
			// When the helper's storage check fails, "PERMISSION_DIALOG" chooses between the error
			// dialog and a system request for RECORD_AUDIO.
			if (!permissions.isStorageGranted()) {
				if (getIntent().getBooleanExtra("PERMISSION_DIALOG", false)) {
					showMicPermissionError();
					return;
				} else {
					if (requestPermissions(false, Set.of(Manifest.permission.RECORD_AUDIO), new PermissionsRetryFinisher(this))) {
						return;
					}
				}
			}
		}
		// Reached when no mode applies, nothing is missing, or no request could be started.
		finish();
	}
	
	/**
	 * The app settings are opened once the microphone permission can no longer be asked for.
	 */
	public final boolean shouldOpenAppSettings() {
		return !AppGlobals.getPermissions().shouldShowRationale(this);
	}

	/**
	 * Closes the activity when asked to refresh.
	 */
	@Override
	public final void refresh() {
		finish();
	}
}
