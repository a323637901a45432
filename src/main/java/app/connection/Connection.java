/*
 * Declares the operations shared by stream and packet connections: connecting to a ProxyEndpoint,
 * sending bytes, receiving into a PacketParser, disconnecting or detaching, and querying state,
 * timeouts and identifying keys.
 */
package app.connection;

import androidx.annotation.Nullable;
import app.core.Signal;
import app.ui.ProxyEndpoint;

public interface Connection {
    void detach();

    void setSignal(@Nullable Signal signal);

    void setTimeout(int timeout);

    int getTimeout();

    boolean isTcp();

    @Nullable
    ProxyEndpoint getNode();

    int send(byte[] data);

    int receive(PacketParser parser);

    void disconnect();

    int connect(ProxyEndpoint endpoint);

    boolean isIdle();

    boolean isConnected();

    boolean isWriteTimedOut();

    boolean isReadTimedOut();

    String getMessage();

    String getHost();

    String getKey();

    String getRemote();

    boolean isReadIdle();
}
