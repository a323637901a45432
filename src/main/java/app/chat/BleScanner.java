/*
 * Fetches a JSON document over HTTP, turns its "bluetoothle" array into device info objects and
 * hands them to a DeviceListener. startBleScan records a start time, registers an anonymous
 * TransferCallback on a new HttpClient and starts a GET. The callback's onData decodes and parses
 * the response, logs the outcome with its elapsed time and calls the listener. onError only logs.
 * Every logging path first checks the optional logger, so a null logger turns logging off without
 * changing which devices reach the listener.
 */
package app.chat;

import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.bluetooth.BluetoothDeviceInfo;
import app.buttons2.BluetoothDeviceInfoParser;
import app.connection.HttpClient;
import app.connection.Network;
import app.connection.TransferCallback;
import app.core.StringUtils;
import app.ui.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BleScanner {
    private final Logger logger;
    public BleScanner(@Nullable Logger logger) {
        this.logger = logger;
    }

    public final void startBleScan(@NonNull String url, @NonNull final DeviceListener listener) {
        // Elapsed realtime is monotonic, so the durations in the log lines are not disturbed by
        // wall-clock changes.
        final long startTime = SystemClock.elapsedRealtime();

        TransferCallback callback = new TransferCallback() {
            @Override
            public final void onData(Network network, byte[][] chunks) {
                // Null chunks mean the transfer failed, so the method returns before the listener
                // is called.
                if (chunks == null) {
                    if (getLogger(BleScanner.this) != null) {
                        StringBuilder prefix = new StringBuilder("(BLE) Failed to receive data in ");
                        long elapsed = SystemClock.elapsedRealtime() - startTime;
                        prefix.append(elapsed);
                        prefix.append(" ms");
                        String msg = prefix.toString();
                        Log2.logError(msg);
                    }

                    return;
                }

                String utf8 = null;
                ArrayList devices = new ArrayList<>();
                // Any exception in decoding or parsing is swallowed. The listener still receives
                // whatever was parsed before the failure; for example, a body without a
                // "bluetoothle" key makes getJSONArray throw, and the listener gets an empty
                // array.
                try {
                    utf8 = StringUtils.decodeToString(chunks);
                    // A null decode is replaced by "", which JSONObject rejects, so that case also
                    // ends in the catch with no devices.
                    JSONArray array = new JSONObject(utf8 == null ? "" : utf8).getJSONArray("bluetoothle");
                    for (int i = 0; i < array.length(); ++i) {
                        JSONObject item = array.optJSONObject(i);
                        Object deviceInfo = BluetoothDeviceInfoParser.parse(item);
                        // Entries that the parser returns as null are skipped rather than added.
                        if (deviceInfo != null) {
                            devices.add(deviceInfo);
                        }
                    }
                } catch (Throwable e) {
                }

                if (getLogger(BleScanner.this) != null) {
                    // The empty case logs the raw decoded text so malformed responses can be seen;
                    // if decoding produced null, the log shows "null".
                    if (devices.isEmpty()) {
                        Logger logger = getLogger(BleScanner.this);
                        StringBuilder prefix = new StringBuilder("(BLE) Received empty data in ");
                        long elapsed = SystemClock.elapsedRealtime() - startTime;
                        prefix.append(elapsed);
                        prefix.append(" ms (");
                        prefix.append(utf8);
                        prefix.append(")");
                        String msg = prefix.toString();
                        logger.info(msg);
                    } else {
                        Logger logger = getLogger(BleScanner.this);
                        StringBuilder prefix = new StringBuilder("(BLE) Received ");
                        int count = devices.size();
                        prefix.append(count);
                        prefix.append(" devices in ");
                        long elapsed = SystemClock.elapsedRealtime() - startTime;
                        prefix.append(elapsed);
                        prefix.append(" ms");
                        String msg = prefix.toString();
                        logger.warn(msg);
                    }
                }
                // Passing a zero-length array lets toArray allocate one of the right size. Every
                // element must be a BluetoothDeviceInfo, or toArray throws ArrayStoreException.
                BluetoothDeviceInfo[] devicesArray = (BluetoothDeviceInfo[]) devices.toArray(new BluetoothDeviceInfo[0]);
                // The listener is called even with zero devices, receiving an empty array rather
                // than null.
                listener.onDevicesFound(devicesArray);
            }

            @Override
            public final void onError(Network network, int code, String message) {
                // On a transport error the listener is not notified; the only effect is the log
                // line with the code and message.
                if (getLogger(BleScanner.this) != null) {
                    Logger logger = getLogger(BleScanner.this);
                    StringBuilder prefix = new StringBuilder("(BLE) Failed to receive data in ");
                    long elapsed = SystemClock.elapsedRealtime() - startTime;
                    prefix.append(elapsed);
                    prefix.append(" ms (");
                    prefix.append(code);
                    prefix.append("; ");
                    prefix.append(message);
                    prefix.append(")");
                    String msg = prefix.toString();
                    logger.info(msg);
                }
            }
        };

        HttpClient client = new HttpClient();
        client.register(callback);
        client.setLimit(20000);
        client.get(url, null, true, true, null);
    }

    /**
     * Static accessor that the anonymous callback uses to read the scanner's logger field.
     */
    static Logger getLogger(BleScanner scanner) {
        return scanner.logger;
    }
}
