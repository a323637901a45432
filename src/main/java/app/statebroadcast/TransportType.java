package app.statebroadcast;

/**
 * Passed with a ConnectionState to onStateChanged to say which transport changed.
 */
public enum TransportType {
    LE, SPP,

    /**
     * A classic Bluetooth accessory; StateBroadcaster reports it as type 0.
     */
    BLUETOOTH
}
