/*
 * Declares the callbacks a connection owner receives: lifecycle events, raw data, parsed messages
 * with their JSON bodies, and errors. It also declares queries on whether the owner is active or
 * ready, which server ids it accepts, and which ProxyEndpoint it uses or builds from a message.
 */
package app.connection;

import org.json.JSONObject;

import app.ui.ProxyEndpoint;

public interface ConnectionListener {
    void onClosed();
    void onConnected();
    void onData(int state, int size, byte[] data);

    boolean handleResponse(PacketParser parser, JSONObject json);

    void onMessage(boolean requestMessage, Connection connection,
                   PacketParser parser, JSONObject json);

    boolean isActive();

    void onStop();

    void onResume();

    void onReady();

    void onPause();

    void onError(String error);

    ProxyEndpoint createNode(PacketParser parser, JSONObject json);

    boolean isReady();

    boolean accepts(String serverId);

    void onTimeout();

    ProxyEndpoint getNode();

}
