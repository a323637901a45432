/*
 * Runs a dialog that waits for the user to press a PTT button, either a key on the device or a
 * Bluetooth device found by a scan. onResume registers this activity and the ButtonManager with
 * the key dispatcher, builds the dialog, and starts a scan. Scan reports arrive in
 * onCharacteristicWrite, which connects to each device unless the SPP switch excludes names
 * starting with "APTT". handleButtonKey, reset and refresh all end the activity. onStop undoes the
 * work in reverse: it removes the callback, releases the application lock taken in onCreate or
 * onRestart, stops the scan, closes the connection and prunes stored devices.
 */
package com.seldezo.ui;

import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.buttons.ButtonBinding;
import app.buttons.ButtonHandler;
import app.bluetooth.BluetoothController;
import app.bluetooth.DeviceCallback;
import app.bluetooth.DeviceInfo;
import app.buttons2.BluetoothButton;
import app.message.CallManager;
import com.ibnux.banten.R;
import app.chat.AppServices;
import app.core2.AppState;
import app.core2.DeviceInfo2;
import app.button.ButtonManager;
import app.button.KeyDispatcher;
import app.button.KeyInputListener;
import app.language.TextFormatter;
import app.media.MediaSink;
import app.ui.AppGlobals;
import app.ui.PermissionHelper;
import app.settings2.ConfigAccess;
import app.settings2.SettingEntry;

import java.util.ArrayList;
import java.util.List;

public class AddPttButtonActivity extends SeldezoActivityBase implements DeviceCallback, Refreshable, KeyInputListener {
	public static final int defaultFlag = 0;

	private final KeyDispatcher pttConnector;
	private boolean connectStarted;
	private final app.chat.BluetoothController bluetoothHelper;
	private boolean scanStarted;
	private View dialogView;
	private TextView instructionsView;
	private boolean finishing2;
	private CompoundButton ainaSwitch;
	private ConfigAccess settings2;
	private SettingEntry<Boolean> sppEnabled;

	/**
	 * Both collaborators come from AppServices at construction. They may be null and are checked
	 * before each use.
	 */
	public AddPttButtonActivity() {
		pttConnector = AppServices.getSessionStore();
		bluetoothHelper = AppServices.getCache();
	}

	/**
	 * Stores the new switch value, then restarts discovery in order: prune devices, lock the sink,
	 * close the connection, stop the old scan and start a new one under the new setting.
	 */
	public static void onSwitchChanged(AddPttButtonActivity addPttButtonActivity, boolean enabled) {
		addPttButtonActivity.settings2.ainaPttSppEntry().setValue(enabled);
		addPttButtonActivity.publishKnownDevices();
		addPttButtonActivity.stopPttMonitor();
		addPttButtonActivity.resetBleDevice();
		addPttButtonActivity.stopScanIfStarted();
		addPttButtonActivity.startScanIfPossible();
	}

	private void resetBleDevice() {
		BluetoothController bluetoothController = AppState.getConnection();
		if (bluetoothController == null) {
			return;
		}
		bluetoothController.close();
	}

	private void publishKnownDevices() {
		// Collects the IDs of the configured buttons. A null list still sends an empty list to
		// pruneDevices.
		List<? extends ButtonBinding> list = AppState.getPttButtons().getButtons();
		ArrayList<String> arrayList = new ArrayList<>();
		if (list != null) {
			int n = 0;
			while (n < list.size()) {
				arrayList.add(list.get(n).getId());
				++n;
			}
		}
		MediaSink mediaSink = AppServices.getMediaSink();
		if (mediaSink == null) {
			return;
		}
		mediaSink.pruneDevices(arrayList);
	}

	private void startScanIfPossible() {
		PermissionHelper permissionHelper = AppGlobals.getPermissions();
		// Each blocking permission or location check logs its own warning and returns without
		// scanning.
		if (permissionHelper.isContactsGranted() && !permissionHelper.isLocationEnabled()) {
			ConfigAccess config = AppState.getConfig();
			AppGlobals.getLogSink().warn("(SCAN) Not scanning the devices: bluetooth scan permission is not granted");
			return;
		}
		// The inner checks run when location is enabled, or when isPhoneGranted and isAtMostApi30
		// are both false. In every other case the "location is not enabled" warning at the end is
		// logged.
		if ((!permissionHelper.isPhoneGranted() && !permissionHelper.isAtMostApi30()) || DeviceInfo2.isLocationEnabled()) {
			if (permissionHelper.isPhoneGranted() && !permissionHelper.isAirplaneMode() && !permissionHelper.isGpsEnabled()) {
				ConfigAccess config = AppState.getConfig();
				AppGlobals.getLogSink().warn("(SCAN) Not scanning the devices: location permission is not granted");
				return;
			}
			if (permissionHelper.isAtMostApi30() && !permissionHelper.isGpsEnabled()) {
				ConfigAccess config = AppState.getConfig();
				AppGlobals.getLogSink().warn("(SCAN) Not scanning the devices: fine location permission is not granted");
				return;
			}
			BluetoothController bluetoothController = AppState.getConnection();
			if (bluetoothController != null) {
				if (bluetoothController.isEnabled()) {
					// The flag is set only when a scan is actually started, so stopScanIfStarted
					// stops only scans this activity began.
					this.scanStarted = true;
					bluetoothController.startScan();
				}
			}
			return;
		}
		ConfigAccess config = AppState.getConfig();
		AppGlobals.getLogSink().warn("(SCAN) Not scanning the devices: location is not enabled");
	}

	private void stopPttMonitor() {
		MediaSink mediaSink = AppServices.getMediaSink();
		if (mediaSink != null) {
			mediaSink.lockDevices();
		}
	}

	private void stopScanIfStarted() {
		BluetoothController bluetoothController;
		if (!this.scanStarted) {
			return;
		}
		// Without a controller the flag stays true, so a later call tries to stop the scan again.
		if ((bluetoothController = AppState.getConnection()) != null) {
			bluetoothController.stopScan();
			this.scanStarted = false;
		}
	}

	private void updateSwitchState() {
		if (this.ainaSwitch == null) return;
		if (this.sppEnabled == null) return;
		TextFormatter textFormatter = AppState.getLanguageManager();
		this.ainaSwitch.setText(textFormatter.lookupString("advanced_ptt_key_waiting_aina_switch"));
		CompoundButton compoundButton = this.ainaSwitch;
		boolean hasApttDevice = false;
		MediaSink mediaSink = AppServices.getMediaSink();
		if (mediaSink != null) {
			DeviceInfo[] devices = mediaSink.getDevices(false);
			int n = 0;
			// Scans the known devices for a name starting with "APTT". The switch is shown only if
			// one is found, and it is hidden when there is no MediaSink.
			do {
				if (n >= devices.length) break;
				String deviceName = devices[n].getName();
				if (deviceName != null && deviceName.startsWith("APTT")) {
					hasApttDevice = true;
					break;
				}
				++n;
			} while (true);
		}
		compoundButton.setVisibility(hasApttDevice ? View.VISIBLE : View.GONE);
		// The switch is disabled while the setting is locked, and its check state mirrors the
		// stored value.
		this.ainaSwitch.setEnabled(!this.sppEnabled.isLocked());
		this.ainaSwitch.setChecked(this.sppEnabled.getValue().booleanValue());
	}

	private void updateInstructions() {
		if (this.dialogView == null) {
			return;
		}
		TextFormatter textFormatter = AppState.getLanguageManager();
		BluetoothController bluetoothController = AppState.getConnection();
		// Each call resets the additional line to the "press" text, since release may have changed
		// it.
		this.instructionsView = (TextView) this.dialogView.findViewById(R.id.additional_instructions);
		String message;
		this.instructionsView.setText(textFormatter.lookupString("advanced_ptt_key_waiting_instructions_press"));
		if (bluetoothController == null || !bluetoothController.isSupported()) {
			message = DeviceInfo2.hasBluetooth() ? textFormatter.lookupString("advanced_ptt_key_waiting_description_bluetooth") : textFormatter.lookupString("advanced_ptt_key_waiting_description");
		} else {
			// Later checks override earlier ones. A help text replaces the BLE description when
			// location or Bluetooth is off, and a location-permission text then overrides either.
			message = DeviceInfo2.hasBluetooth() ? textFormatter.lookupString("advanced_ptt_key_waiting_description_bluetooth_ble") : textFormatter.lookupString("advanced_ptt_key_waiting_description_ble");
			if (!DeviceInfo2.isLocationEnabled() || !bluetoothController.isEnabled()) {
				message = textFormatter.lookupString("advanced_ptt_key_waiting_help");
			}
			PermissionHelper permissionHelper = AppGlobals.getPermissions();
			if (permissionHelper.isPhoneGranted() && !permissionHelper.isAirplaneMode() && !permissionHelper.isGpsEnabled()) {
				message = textFormatter.lookupString("advanced_ptt_key_waiting_location_permission");
			} else if (permissionHelper.isAtMostApi30() && !permissionHelper.isGpsEnabled()) {
				message = textFormatter.lookupString("advanced_ptt_key_waiting_location_permission");
			}
		}
		((TextView) this.dialogView.findViewById(R.id.message)).setText(message);
	}

	private boolean isClosing() {
		// True once the dialog is gone, the activity is dead, or finish has been called. Callbacks
		// use it to ignore late events.
		return !isDialogShowing() || !isAlive() || this.finishing2;
	}

	@Override
	public final void dismissCurrentDialog() {
		super.dismissCurrentDialog();
		this.dialogView = null;
		this.ainaSwitch = null;
		this.instructionsView = null;
		// Drops the setting entry taken in onResume, so the next dialog takes a fresh one with its
		// own listener.
		if (this.sppEnabled != null) {
			this.sppEnabled.release();
			this.sppEnabled = null;
		}
	}

	@Override
	public final void finish() {
		// Set before super.finish so callbacks arriving during shutdown already see isClosing as
		// true.
		this.finishing2 = true;
		super.finish();
	}

	@Override
	public final boolean handleButtonKey(@NonNull ButtonBinding buttonBinding, @Nullable ButtonHandler buttonHandler) {
		this.finish();
		return true;
	}

	@Override
	public final void reset() {
		Svc.showToast(AppState.getLanguageManager().lookupString("ptt_buttons_error_detecting"), null);
		this.finish();
	}

	@Override
	protected final void onCreate(Bundle bundle) {
		// The night mode and theme are chosen before super.onCreate, because Android applies the
		// theme when the window is created.
		this.setNightMode(AppState.getConfig().booleanEntryAlias().getValue());
		this.setTheme(this.isNightMode() ? R.style.Invisible_White : R.style.Invisible_Black);
		super.onCreate(bundle);
		this.settings2 = AppState.getConfig();
		// Balanced by releaseLock in onStop.
		SeldezoBaseApplication.getInstance().acquireLock();
		this.getWindow().setBackgroundDrawable(null);
		this.getWindow().getDecorView().setBackgroundDrawable(null);
	}

	@Override
	protected final void onRestart() {
		super.onRestart();
		// Balances the release in onStop when the screen comes back without being recreated.
		SeldezoBaseApplication.getInstance().acquireLock();
	}

	@Override
	public final void onPause() {
		super.onPause();
		if (this.pttConnector !=  null) {
			this.pttConnector.clearState();
		}
		// Closes the helper only if onResume started it.
		if (this.bluetoothHelper != null && this.connectStarted) {
			this.bluetoothHelper.close();
		}
	}

	@Override
	public final void onReadRemoteRssi(int previousState, int state) {
		if (this.isClosing()) {
			return;
		}
		// state is compared with the BluetoothAdapter on and off states. On restarts the scan, off
		// tears down the scan and connection, and any state refreshes the text.
		if (state == BluetoothAdapter.STATE_ON) {
			this.startScanIfPossible();
			this.stopPttMonitor();
		} else if (state == BluetoothAdapter.STATE_OFF) {
			this.stopScanIfStarted();
			this.resetBleDevice();
			this.publishKnownDevices();
		}
		this.updateInstructions();
	}

	@Override
	public final void onResume() {
		super.onResume();
		AppServices.getLogger().trackScreen("/Settings/PTTButtons/AddButton", null);
		// Paired with setActive(false) in onStop.
		AppState.getPttButtons().setActive(true);
		PermissionHelper permissionHelper = AppGlobals.getPermissions();
		if (permissionHelper.isLocationEnabled() && permissionHelper.isNetworkAvailable()) {
			if (this.bluetoothHelper != null) {
				this.bluetoothHelper.stopScanning();
				this.connectStarted = true;
			}
		} else {
			AppGlobals.getLogSink().warn("(SCAN) Bluetooth scan and connect permissions are not granted");
		}
		if (this.pttConnector !=  null) {
			KeyInputListener[] arrkeyInputListener = new KeyInputListener[2];
			arrkeyInputListener[0] = this;
			// Both this activity and the ButtonManager value receive key input from the
			// dispatcher.
			arrkeyInputListener[1] = (ButtonManager) ButtonManager.getInstance().getValue();
			this.pttConnector.addListeners(arrkeyInputListener);
		}
		if (!this.isInForeground() || this.isFinishing()) {
			return;
		}
		if (this.settings2 == null) {
			return;
		}
		// When resuming with the dialog still up, only the text is refreshed. Otherwise any old
		// dialog is dismissed and a new one is built.
		if (this.isDialogShowing()) {
			this.updateInstructions();
		} else {
			CallManager callManager = AppState.getMessaging();
			if (callManager != null) {
				callManager.pause();
			}
			this.dismissCurrentDialog();
			this.sppEnabled = this.settings2.ainaPttSppEntry();
			this.sppEnabled.addListener(new ContextActionListener(this, 0));
			this.dialogView = this.getLayoutInflater().inflate(R.layout.dialog_add_ptt_button, null);
			this.ainaSwitch = (CompoundButton) this.dialogView.findViewById(R.id.ainaSppSwitch);
			this.updateInstructions();
			this.updateSwitchState();
			this.ainaSwitch.setOnCheckedChangeListener(new AddPttButtonCheckListener(this));
			BaseDialog dialog = new AddPttButtonKeyHandler(this);
			TextFormatter textFormatter = AppState.getLanguageManager();
			this.currentDialog = dialog.create(this, textFormatter.lookupString("advanced_ptt_key_waiting"), this.dialogView, false);
			dialog.addPositiveButton(textFormatter.lookupString("button_cancel"), new DialogConfirmListener(dialog));
			// If the dialog cannot be shown, the activity ends instead of waiting invisibly.
			if (dialog.show() == null) {
				this.finish();
			} else {
				BluetoothController bluetoothController = AppState.getConnection();
				if (bluetoothController != null) {
					bluetoothController.addCallback(this);
				}
				this.startScanIfPossible();
				this.stopPttMonitor();
			}
		}
	}

	@Override
	public final void onStop() {
		super.onStop();
		BluetoothController bluetoothController = AppState.getConnection();
		if (bluetoothController != null) {
			bluetoothController.removeCallback(this);
		}
		SeldezoBaseApplication.getInstance().releaseLock();
		AppState.getPttButtons().setActive(false);
		this.stopScanIfStarted();
		this.resetBleDevice();
		this.publishKnownDevices();
		this.dismissDialogs();
	}

	@Override
	public final void onCharacteristicWrite(String address, String name) {
		if (this.sppEnabled == null) {
			return;
		}
		// For example, with the switch on, a report named "APTT-1" is logged and skipped. Any
		// other report triggers connect to its address.
		if (this.sppEnabled.getValue().booleanValue() && name != null && name.startsWith("APTT")) {
			ConfigAccess config = AppState.getConfig();
			AppGlobals.getLogSink().info("(SCAN) Not connecting to device with MAC address = " + address + "; name = " + name);
			return;
		}
		BluetoothController bluetoothController = AppState.getConnection();
		if (bluetoothController != null) {
			bluetoothController.connect(address);
		}
	}

	@Override
	public final void onCharacteristicRead(String address, String name) {
	}

	@Override
	public final void onCharacteristicChanged(String address, String name) {
	}

	@Override
	public final void refresh() {
		this.finish();
	}

	@Override
	public final void release() {
		if (this.instructionsView == null) {
			return;
		}
		// Calls from a thread other than the main looper's are re-posted through runOnUiThread.
		// The text is switched to the "release" hint only when the view exists.
		if (this.getMainLooper().getThread().getId() != Thread.currentThread().getId()) {
			this.runOnUiThread(new ActionRunnable4(this, 0));
			return;
		}
		this.instructionsView.setText(AppState.getLanguageManager().lookupString("advanced_ptt_key_waiting_instructions_release"));
	}

	static void handleKeyEvent(AddPttButtonActivity addPttButtonActivity, int keyCode, KeyEvent keyEvent) {
		if (addPttButtonActivity.isClosing()) {
			return;
		}
		// Back, enter and D-pad keys are never passed on as PTT button candidates
		int filtered = 0;
		// The outer switch has only a default branch. The inner one marks D-pad keys, including
		// the four diagonals, and back and enter as filtered.
		switch (keyCode) {
			default: {
				switch (keyCode) {
					case KeyEvent.KEYCODE_DPAD_UP:
					case KeyEvent.KEYCODE_DPAD_DOWN:
					case KeyEvent.KEYCODE_DPAD_LEFT:
					case KeyEvent.KEYCODE_DPAD_RIGHT:
					case KeyEvent.KEYCODE_DPAD_CENTER:
					case KeyEvent.KEYCODE_BACK:
					case KeyEvent.KEYCODE_ENTER: {
						filtered = 1;
						break;
					}
					default: {
						filtered = 0;
						break;
					}
					case KeyEvent.KEYCODE_DPAD_UP_LEFT:
					case KeyEvent.KEYCODE_DPAD_DOWN_LEFT:
					case KeyEvent.KEYCODE_DPAD_UP_RIGHT:
					case KeyEvent.KEYCODE_DPAD_DOWN_RIGHT:
						filtered = 1;
				}
				break;
			}
		}
		// Only unfiltered keys reach the connector, and only while it exists.
		if (filtered != 0 || addPttButtonActivity.pttConnector == null) {
			return;
		}
		addPttButtonActivity.pttConnector.onKeyEvent(keyEvent);
	}

	public static void onConnectionResult(AddPttButtonActivity addPttButtonActivity) {
		addPttButtonActivity.updateSwitchState();
	}
}
