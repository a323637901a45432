package app.statebroadcast;

/**
 * Passed with a ConnectionState to onStateChanged to say which transport changed.
 */
public enum TransportType {
    LE, SPP
}
