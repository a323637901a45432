package app.bluetooth;

import app.buttons.ButtonBinding;
import kotlin.jvm.functions.Function1;

/**
 * The BLE PTT button manager: the known buttons, scanning, connections, RSSI and battery.
 */
public interface BluetoothController {
    boolean isSupported();

    boolean isEnabled();

    boolean isReady();

    boolean isScanning();

    void startScan();

    void stopScan();

    void connect(String address);

    void reconnect();

    void disconnectAll();

    void close();

    void forget(String address);

    boolean isPaired(String address);

    boolean isRegistered(String address);

    boolean setAlias(String alias, String address);

    void setAutoConnect(boolean autoConnect);

    /** Replaces the known buttons. */
    void writeAll(BluetoothDeviceInfo[] buttons);

    /** Keeps only the bindings the callback accepts. */
    void setFilter(Function1<ButtonBinding, Boolean> callback);

    Integer getRssi(String address);

    Integer getBatteryLevel(String address);

    void addListener(TextListener listener);

    void removeListener(TextListener listener);

    void addCallback(DeviceCallback callback);

    void removeCallback(DeviceCallback callback);
}
