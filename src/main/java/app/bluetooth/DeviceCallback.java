package app.bluetooth;

/**
 * Events of the BLE button manager: a button's state read, changed or written, and adapter state
 * changes (previous and new BluetoothAdapter state).
 */
public interface DeviceCallback {
    void onCharacteristicRead(String address, String name);

    void onCharacteristicChanged(String address, String name);

    void onCharacteristicWrite(String address, String name);

    void onReadRemoteRssi(int previousState, int state);
}
