package app.connection;

/**
 * A range of a byte array, such as one received datagram.
 */
public class BufferSlice {
    private final byte[] data;
    private final int offset;
    private final int length;

    public BufferSlice(byte[] data, int offset, int length) {
        this.data = data;
        this.offset = offset;
        this.length = length;
    }

    public final byte[] getData() {
        return data;
    }

    public final int getOffset() {
        return offset;
    }

    public final int getLength() {
        return length;
    }
}
