/*
 * Runs Bluetooth LE scanning for a BleButtonManager: onStartScan and onStopScan fetch the
 * adapter's LE scanner and start or stop a scan bound to one shared callback, and that callback
 * turns each scan result into an onDeviceFound call carrying the device, signal strength and
 * advertised service UUIDs. The callback is a field because stopScan must receive the same
 * instance that startScan registered. Scan failures are translated into constant names, logged and
 * passed to the crash reporter.
 */
package app.core2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;

import app.chat.ControllerApi;
import app.chat.Log2;
import app.util2.CrashReporter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

final class BleScanner extends BleButtonManager {
	private final ScanCallbackBase scanCallback = new ScanCallbackBase() {
	};

	/**
	 * The filter list is empty, so the scan is not restricted to particular devices or services.
	 */
	private final ArrayList scanFilters;
	private final ScanSettings scanSettings;

	protected BleScanner(@NonNull Context context, @NonNull ControllerApi api) {
		super(context, api);

		this.scanFilters = new ArrayList();
		this.scanSettings = new ScanSettings.Builder().setScanMode(2).build();
	}

	@Override
	protected final void onStartScan() {
		BluetoothAdapter adapter = this.getBluetoothAdapter();
		// With Bluetooth off or unsupported there is no adapter or scanner, and the call returns
		// without scanning.
		BluetoothLeScanner scanner = (adapter == null) ? null : adapter.getBluetoothLeScanner();
		if (scanner == null) {
			return;
		}
		// Any throwable from the platform call is logged rather than propagated to the manager.
		try {
			scanner.startScan(this.scanFilters, this.scanSettings, this.scanCallback);
		}
		catch (Throwable e) {
			Log2.logException("(BLE) Failed to start scanning", e);
		}
	}

	@Override
	protected final void onStopScan() {
		BluetoothAdapter adapter = this.getBluetoothAdapter();
		BluetoothLeScanner scanner = null;
		if (adapter == null) {
			scanner = null;
		}
		else {
			scanner = adapter.getBluetoothLeScanner();
		}
		if (scanner == null) {
			return;
		}
		try {
			// Stops only the scan registered with this same callback instance.
			scanner.stopScan(this.scanCallback);
		}
		catch (Throwable e) {
			Log2.logException("(BLE) Failed tot stop scanning", e);
		}
	}

	private abstract class ScanCallbackBase extends ScanCallback {
		/**
		 * Results without a device are dropped; a missing scan record or empty UUID list passes
		 * null services rather than an empty list.
		 */
		private void reportResult(@Nullable ScanResult result) {
			if (result == null) {
				return;
			}

			BluetoothDevice device = result.getDevice();
			if (device == null) {
				return;
			}

			int rssi = result.getRssi();
			ArrayList<BluetoothGattService> uuids = null;

			// Advertised service UUIDs are passed on as services
			ScanRecord record = result.getScanRecord();
			if (record != null) {
				List<ParcelUuid> serviceUuids = record.getServiceUuids();
				if ((serviceUuids != null) && (serviceUuids.isEmpty() == false)) {
					uuids = new ArrayList();
					for (ParcelUuid p : serviceUuids) {
						// Each advertised UUID is wrapped in a BluetoothGattService of type 0 to
						// fit onDeviceFound's service-list parameter; nothing is read over a GATT
						// connection.
						uuids.add(new BluetoothGattService(p.getUuid(), 0));
					}
				}
			}
			BleScanner.this.onDeviceFound(device, rssi, uuids);
		}

		@Override
		public final void onScanResult(int callbackType, @Nullable ScanResult result) {
			this.reportResult(result);
		}

		@Override
		public final void onBatchScanResults(@Nullable List<ScanResult> results) {
			// A null batch is ignored; each result in a batch goes through the same path as a
			// single result.
			if (results == null) {
				return;
			}

			Iterator<ScanResult> iterator = results.iterator();
			while (iterator.hasNext()) {
				ScanResult res = iterator.next();
				this.reportResult(res);
			}
		}

		@Override
		public final void onScanFailed(int errorCode) {
			String msg = null;
			// Maps the platform failure codes to their constant names; any other code is reported
			// as UNKNOWN ERROR.
			switch (errorCode) {
				case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
					msg = "SCAN_FAILED_ALREADY_STARTED";
					break;
				case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
					msg = "SCAN_FAILED_APPLICATION_REGISTRATION_FAILED";
					break;
				case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
					msg = "SCAN_FAILED_FEATURE_UNSUPPORTED";
					break;
				case ScanCallback.SCAN_FAILED_INTERNAL_ERROR:
					msg = "SCAN_FAILED_INTERNAL_ERROR";
					break;
				default:
					msg = "UNKNOWN ERROR";
			}
			Log2.logError("(BLE) Scan failed: " + msg);
			CrashReporter.log(msg);
		}
	}
}
