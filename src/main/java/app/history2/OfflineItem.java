/*
 * A cached item that keeps its own chunk list and header and always reports not allowed to add,
 * not recorded and not synced.
 */
package app.history2;

import java.util.List;

public final class OfflineItem extends CachedItem {
    private List<byte[]> chunks;
    private byte[] header;

    @Override
    protected final List<byte[]> getChunks() {
        return this.chunks;
    }

    @Override
    protected final byte[] getHeader() {
        return this.header;
    }

    @Override
    protected final void setChunks(List<byte[]> list) {
        this.chunks = list;
    }

    @Override
    protected final void setHeader(byte[] bArr) {
        this.header = bArr;
    }

    @Override
    public final boolean isAllowAdd() {
        return false;
    }

    @Override
    public final boolean isRecorded() {
        return false;
    }

    @Override
    public final boolean isSynced() {
        return false;
    }

    @Override
    public final boolean writeTo(StreamBuffer streamBuffer, ImageCache imageCache) {
        boolean writeTo = super.writeTo(streamBuffer, imageCache);
        // After the base write, the item's length, offset and index go to setSizes. The base
        // result is returned unchanged.
        setSizes(this.length, this.offset2, this.index);
        return writeTo;
    }
}
