/*
 * Frames outgoing payloads for one message toward a ProxyEndpoint. Each non-empty send is numbered
 * with a packet id that then grows by one. With a PacketStream, each payload gets an 8-byte binary
 * header and goes there. Otherwise it goes to the MessageStream behind a text header naming the
 * target tag, message id, packet id, duration and content length. setPacketId and setSink change
 * the numbering and the stream between sends.
 */
package app.connection;

import app.ui.ProxyEndpoint;
import app.util2.StringUtils;

public final class Session {
    private ProxyEndpoint node;
    private int messageId;
    private String tag = "";
    private int packetId;
    private int duration;
    private MessageStream sink;
    private PacketStream datagramSink;

    public Session(ProxyEndpoint node, int msgId, int duration, MessageStream sink,
                   PacketStream datagramSink) {
        if (node != null) {
            this.node = node;
            // The tag stays "" when no node is given, and the text header then carries an empty
            // "to:" value.
            this.tag = node.format(true);
        }

        this.messageId = msgId;
        this.duration = duration;
        this.sink = sink;
        this.datagramSink = datagramSink;
    }

    public final void setSink(MessageStream s) {
        sink = s;
    }

    public final boolean isTcp() {
        // True whenever there is no datagram sink, even if the message stream is also null.
        return this.datagramSink == null;
    }

    public final void setPacketId(int pid) {
        packetId = pid;
    }

    public final int getPacketId() {
        return packetId;
    }

    public final ProxyEndpoint getNode() {
        return node;
    }

    public final void send(byte[] data) {

        // An empty payload writes nothing and leaves the packet id unchanged; a null array throws.
        if (data.length <= 0) {
            return;
        }

        if (datagramSink != null) {
            int messageId = this.messageId;
            int packetId = this.packetId;
            // The header is little-endian: 2 bytes of length, 4 of message id, 2 of packet id. For
            // example, length 300, message id 0x01020304 and packet id 5 give 2C 01 04 03 02 01 05
            // 00. Length and packet id keep only their low 16 bits.
            byte[] header = new byte[]{
                    (byte) (data.length & 0xFF), (byte) ((data.length & 0xFF00) >> 8),
                    (byte) (messageId & 0xFF),
                    (byte) ((messageId & 0xFF00) >> 8),
                    (byte) ((messageId & 0xFF0000) >> 16),
                    (byte) ((messageId & 0xFF000000) >> 24),
                    (byte) (packetId & 0xFF), (byte) ((packetId & 0xFF00) >> 8)
            };

            byte[] packet = new byte[data.length + 8];
            System.arraycopy(header, 0, packet, 0, 8);
            System.arraycopy(data, 0, packet, 8, data.length);
            this.datagramSink.writeBytes(packet, 0, packet.length);
        } else {
            MessageStream stream = this.sink;
            if (stream != null) {
                String tag = this.tag;
                int messageId = this.messageId;
                int currentPacketId = this.packetId;
                int duration = this.duration;
                int dataLength = data.length;

                byte[] envelope = null;
                if (tag != null) {
                    StringBuilder builder = new StringBuilder();
                    // For example, tag "x", message id 7, packet id 0, duration 60 and 3 bytes
                    // give "LT\nto:x\nct:a\nmid:7\npid:0\ndur:60\ncl:3\n\n". The blank line ends
                    // the header and the payload follows directly.
                    builder.append("LT\n");
                    builder.append("to:");
                    builder.append(tag);
                    builder.append("\nct:a");
                    builder.append("\nmid:");
                    builder.append(messageId);
                    builder.append("\npid:");
                    builder.append(currentPacketId);
                    builder.append("\ndur:");
                    builder.append(duration);
                    builder.append("\ncl:");
                    builder.append(dataLength);
                    builder.append("\n\n");

                    byte[] headerBytes = StringUtils.toUtf8Bytes(builder.toString());

                    // If the header cannot be encoded nothing is written, yet the packet id below
                    // still advances.
                    if (headerBytes != null) {
                        byte[] packet = new byte[headerBytes.length + data.length];
                        System.arraycopy(headerBytes, 0, packet, 0, headerBytes.length);
                        System.arraycopy(data, 0, packet, headerBytes.length, data.length);
                        stream.writeBytes(packet, 0, packet.length);
                    }
                }
            }

        }
        // Runs after either path, including when no message stream is set.
        this.packetId++;
    }

}
