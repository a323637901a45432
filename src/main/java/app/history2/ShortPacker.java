/*
 * Packs two 16-bit values into four little-endian bytes: the low value in bytes 0 and 1, the high
 * value in bytes 2 and 3. It copies these bytes to a stream buffer or from a byte array.
 */
package app.history2;

public final class ShortPacker {
    private final byte[] buffer = {0, 0, 0, 0};

    public final int fill(StreamBuffer streamBuffer) {
        return streamBuffer.write(this.buffer);
    }

    public final int readHigh() {
        byte[] bArr = this.buffer;
        return (bArr[2] & 255) + ((bArr[3] & 255) << 8);
    }

    public final int readLow() {
        byte[] bArr = this.buffer;
        return (bArr[0] & 255) + ((bArr[1] & 255) << 8);
    }

    public final boolean readFrom(byte[] bArr, int i) {
        if (i + 4 > bArr.length) {
            return false;
        }
        System.arraycopy(bArr, i, this.buffer, 0, 4);
        return true;
    }

    public final void write(int low, int high) {
        byte[] bArr = this.buffer;
        bArr[0] = (byte) (low & 255);
        bArr[1] = (byte) ((65280 & low) >> 8);
        // Only the lower 16 bits of each value are kept, so write(70000, 1) stores low as 4464.
        bArr[2] = (byte) (high & 255);
        bArr[3] = (byte) ((high & 65280) >> 8);
    }
}
