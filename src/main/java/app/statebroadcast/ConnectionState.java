package app.statebroadcast;

/** Enumeration of the possible connection states */
public enum ConnectionState {

    /**
     * The trailing comma after ERROR is legal Java and adds no constant.
     */
    CONNECTED, DISCONNECTED, ERROR,

    /**
     * A connection is being set up; StateBroadcaster reports it as state 1.
     */
    CONNECTING
}
