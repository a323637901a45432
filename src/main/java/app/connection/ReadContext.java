/*
 * Wraps one incoming unit either as an already parsed PacketParser or as a PacketBuffer. The
 * buffer form takes both endpoints from the buffer's packet and builds its parser lazily on the
 * first getParser call.
 */
package app.connection;

import app.ui.ProxyEndpoint;

final class ReadContext {
    private final boolean parserBased;
    private ProxyEndpoint primaryNode;
    private ProxyEndpoint secondaryNode;
    private PacketParser parser;
    private PacketBuffer buffer;

    public ReadContext(PacketParser parser) {
        this.buffer = null;
        this.primaryNode = null;
        this.secondaryNode = null;
        this.parser = parser;
        // Only the parser form reports isTcp as true.
        this.parserBased = true;
    }

    public ReadContext(PacketBuffer buffer) {
        this.parser = null;
        this.primaryNode = null;
        this.secondaryNode = null;
        this.buffer = buffer;
        this.primaryNode = buffer.getPacket();
        // Both endpoints start as the buffer's packet; setEndpoint later changes only the primary
        // one, so getSenderEndpoint keeps the original.
        this.secondaryNode = this.primaryNode;
        this.parserBased = false;
    }

    public final ProxyEndpoint getPeerEndpoint() {
        return this.primaryNode;
    }

    public final void setEndpoint(ProxyEndpoint node) {
        this.primaryNode = node;
    }

    public final ProxyEndpoint getSenderEndpoint() {
        return this.secondaryNode;
    }

    public final byte[] getPayload() {
        PacketParser parser = this.parser;
        // In the buffer form this stays null until getParser has built the parser.
        return parser != null ? parser.getBodyBytes() : null;
    }

    public final PacketParser getParser() {
        if (!this.parserBased) {
            if (this.parser == null) {
                // The parser is built once and cached, so later calls return the same instance
                // without feeding the bytes again.
                this.parser = new PacketParser();
                // PacketBuffer is assigned to a BufferSlice variable, so the buffer's data, offset
                // and length are fed as one slice.
                BufferSlice slice = this.buffer;
                if (slice != null) {
                    this.parser.feed(slice.getData(),  this.buffer.getOffset(),  this.buffer.getLength());
                }
            }

            if (!this.parser.isError()) {
                this.parser.isReady();
            }
        }

        return this.parser;
    }

    public final boolean isTcp() {
        return this.parserBased;
    }

}
