package app.bluetooth;

/**
 * Events of the SPP button manager: a device's connection state (2 connected, 0 closed) and its
 * key presses and releases.
 */
public interface ScanCallback {
    void onScanResult(String address, String name, int state);

    void onDeviceUpdated(String address, String name, boolean pressed, int keyCode);
}
