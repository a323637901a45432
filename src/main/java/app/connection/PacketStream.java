/*
 * Contract for a packet endpoint that reads PacketBuffers and writes bytes to a destination that
 * can be set. ChunkedUploader sets the destination on each UdpSocket it builds and calls
 * writeBytes on it.
 */
package app.connection;

import app.ui.ProxyEndpoint;

public abstract interface PacketStream {

    public abstract void close();

    public abstract void flush();

    public abstract PacketBuffer readPacket();

    public abstract ProxyEndpoint getLocalEndpoint();

    public abstract boolean canSend(int n);

    public abstract int getLocalPort();

    public abstract boolean isOpen();

    public abstract boolean writeBytes(byte[] data, int offset, int length);

    public abstract String getName();

    public abstract void setExpedited(boolean expedited);

    public abstract ProxyEndpoint getDestination();

    public abstract void setDestination(ProxyEndpoint endpoint);
}
