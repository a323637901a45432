/*
 * A copy of a cached item that keeps its own chunk list and header but forwards most reads to the
 * wrapped target: flags, strings, ids, times, sync and add state. Some writes reach both objects.
 * setTimes and clearTransfer update this copy and the target, init passes the media URL to the
 * target, and writeTo pushes the resulting sizes back. self returns the target, so unwrapping
 * gives the original item.
 */
package app.history2;

import java.util.List;

import androidx.annotation.NonNull;

public final class WrappedItem extends CachedItem {
    @NonNull
    private final CachedItem target;
    private List<byte[]> chunks;
    private byte[] header;

    public WrappedItem(@NonNull CachedItem cachedItem) {
        super(cachedItem.getTimeSentMs(), cachedItem.pinned, cachedItem.getId(), cachedItem.getMediaUrl(), cachedItem.offset2, cachedItem.length, cachedItem.index, cachedItem.extension, cachedItem.name);
        // Wrapping another WrappedItem stores that wrapper's target, because its self returns that
        // target.
        this.target = (CachedItem) cachedItem.self();
    }

    @Override
    public final boolean isAllowAdd() {
        return this.target.isAllowAdd();
    }

    @Override
    public final boolean isRecorded() {
        return this.target.isRecorded();
    }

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
    public final boolean writeTo(StreamBuffer streamBuffer, ImageCache imageCache) {
        boolean writeTo = super.writeTo(streamBuffer, imageCache);
        this.target.setSizes(this.length, this.offset2, this.index);
        return writeTo;
    }

    @Override
    public final void init(String str, byte[] bArr, List<byte[]> list, int i) {
        super.init(str, bArr, list, i);
        // offset2 is zeroed after the base init, and writeTo later passes that offset to the
        // target's setSizes.
        this.offset2 = 0;
        this.target.setMediaUrl(str);
    }

    @Override
    public final void setTimes(int i, long j) {
        super.setTimes(i, j);
        this.target.setTimes(i, j);
    }

    @Override
    public final void clearTransfer() {
        super.clearTransfer();
        this.target.clearTransfer();
    }

    @Override
    @NonNull
    public final BaseItem self() {
        return this.target;
    }

    @Override
    public final int getFlag(int i) {
        return this.target.getFlag(i);
    }

    @Override
    public final long getOffset(int i) {
        return this.target.getOffset(i);
    }

    @Override
    public final String getText() {
        return this.target.getText();
    }

    @Override
    public final String getChecksum() {
        return this.target.getChecksum();
    }

    @Override
    public final String getString(int i) {
        return this.target.getString(i);
    }

    @Override
    public final boolean sameId(BaseItem baseItem) {
        // Matches the target itself as well as any item the base comparison accepts.
        return baseItem == this.target || super.sameId(baseItem);
    }

    @Override
    public final void setRetryCount(int i) {
        this.target.setRetryCount(i);
    }

    @Override
    public final boolean isSent() {
        return this.target.isSent();
    }

    @Override
    public final int getRecipients() {
        return this.target.getRecipients();
    }

    @Override
    public final long getTimeSentMs() {
        return this.target.getTimeSentMs();
    }

    @Override
    public final String getId() {
        return this.target.getId();
    }

    @Override
    public final String getEmergencyId() {
        return this.target.getEmergencyId();
    }

    @Override
    public final long getTimeSent() {
        return this.target.getTimeSent();
    }

    @Override
    public final boolean isSynced() {
        return this.target.isSynced();
    }
}
