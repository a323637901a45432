/*
 * A BufferSlice over part of a byte array that also carries a ProxyEndpoint, which getPacket
 * returns.
 */
package app.connection;

import app.ui.ProxyEndpoint;

public final class PacketBuffer
extends BufferSlice {

    private ProxyEndpoint packet;

    public PacketBuffer(byte[] source, int offset, int length, ProxyEndpoint packet) {
        super(source, offset, length);
        this.packet = packet;
    }

    public final ProxyEndpoint getPacket() {
        return this.packet;
    }
}
