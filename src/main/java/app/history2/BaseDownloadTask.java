/*
 * Keeps a download item's state in plain fields and exposes it in two ways: by index and by named
 * getters and setters that read and write the same fields. The indexed set is int flags 0, 2, 5, 6
 * and 8, long offsets 0 and 2, and strings 4, 6 and 7. Subclasses supply a header and a list of
 * chunks by overriding four protected hooks. writeTo copies them into a StreamBuffer when no
 * offset is recorded yet, and afterwards the item is described only by the offset and length it
 * recorded. isInRange tests that recorded span against another one, and clearTransfer zeroes it so
 * the item counts as unwritten again.
 */
package app.history2;

import androidx.annotation.Nullable;
import app.contacts.model.Contact;
import java.util.List;

public abstract class BaseDownloadTask extends BaseItem {
    String url, extension, name;
    int status;
    private String message;
    private String checksum;
    private int threads;
    /**
     * mode2 is flag 8; isFinished treats its values 1 and 3 as unfinished.
     */
    private int errorCount, priority, mode2 = 0;
    private long size2, startTime;
    /**
     * offset2 and length describe the span writeTo produced; an offset of 0 is the condition
     * writeTo checks before writing.
     */
    protected int offset2, length, index;
    private String folder;
    /**
     * Passed to the packer with every chunk length, while the header length is packed with 0
     * instead.
     */
    int blockSize;

    BaseDownloadTask() {}

    BaseDownloadTask(long timestamp, boolean local, String title, String folder,
                     int offset, int length, int index, String extension, String caption) {
        super(timestamp, local, title);
        this.folder = folder;
        this.offset2 = offset;
        this.length = length;
        this.index = index;
        this.extension = extension;
        this.name = caption;
    }

    @Override
    public int getFlag(int index) {
        // Only indices 0, 2, 5, 6 and 8 map to fields, the same set hasIntProperty reports; any
        // other index reads 0 without asking the superclass.
        switch (index) {
            case 0:
                return status;
            case 5:
                return threads;
            case 2:
                return errorCount;
            case 6:
                return priority;
            case 8:
                return mode2;
        }
        return 0;
    }

    @Override
    public long getOffset(int index) {
        switch (index) {
            case 0:
                return startTime;
            case 2:
                return size2;
        }
        // Indices other than 0 and 2 are answered by BaseItem.
        return super.getOffset(index);
    }

    @Override
    public String getString(int index) {
        switch (index) {
            case 7:
                // For these three indices a null field reads as an empty string; other indices go
                // to the superclass.
                return message != null ? message : "";
            case 4:
                return url != null ? url : "";
            case 6:
                return checksum != null ? checksum : "";
        }
        return super.getString(index);
    }

    @Override
    public boolean writeTo(StreamBuffer buffer, ImageCache imageCache) {
        // A null buffer or an incoming item counts as success with nothing written.
        if (buffer != null) {
            if (isIncomingMessage()) {
                return true;
            }
            // Header and chunks are read into locals before the hooks are cleared below, so
            // clearing them does not lose the data being written.
            List<byte[]> blocks = getChunks();
            byte[] digest = getHeader();
            // Writing happens only when no offset is recorded and the chunk list is non-empty;
            // otherwise the call returns true and leaves offset and length as they were.
            if (offset2 == 0 && blocks != null && blocks.size() > 0) {
                setChunks(null);
                setHeader(null);
                length = 0;
                // The span starts at the buffer's current position; if that is 0 nothing is
                // written, even though header and chunks were already cleared, and the call
                // returns false.
                offset2 = buffer.getPosition();
                if (offset2 != 0) {
                    // The digest and then each block are written, each preceded by its packed length.
                    ShortPacker packer = new ShortPacker();
                    int i;
                    packer.write(digest == null ? 0 : digest.length, 0);
                    // length adds up what fill and write return, so it ends as the span's total
                    // size; for example, returns of 2 and 16 for the header and 2 and 100 for one
                    // chunk give 120.
                    length += packer.fill(buffer);
                    length += buffer.write(digest);
                    for (i = 0; i < blocks.size(); i++) {
                        byte[] entry = blocks.get(i);
                        // A null chunk is skipped entirely, with no length prefix written for it.
                        if (entry != null) {
                            packer.write(entry.length, blockSize);
                            length += packer.fill(buffer);
                            length += buffer.write(entry);
                        }
                    }
                }
                // The buffer is flushed even when the position was 0 and nothing was written.
                buffer.flush();
                return offset2 != 0 && length != 0;
            }
        }
        return true;
    }

    @Override
    public final int getReadCount() {
        return 1;
    }

    @Override
    public final boolean isInRange(int left, int count) {
        // Both spans are inclusive: the stored one runs from offset2 to offset2+length-1, the
        // other from left to left+count-1.
        if (count < 1)
            return false;
        int start = offset2;
        int end = offset2 + length - 1;
        int right = left + count - 1;
        // Testing both ends in both directions also catches one span containing the other. For
        // example, offset 10 with length 5 covers 10 to 14, so left 14 with count 3 overlaps at 14
        // and gives true, while left 15 hits none of the four tests and gives false.
        boolean conflict = (start >= left && start <= right) || (end >= left && end <= right);
        if (!conflict) {
            conflict = (left >= start && left <= end) || (right >= start && right <= end);
        }
        return conflict;
    }

    @Override
    public void setIntProperty(int index, int value) {
        switch (index) {
            case 0:
                status = value;
                break;
            case 5:
                threads = value;
                break;
            case 2:
                errorCount = value;
                break;
            case 6:
                priority = value;
                break;
            case 8:
                mode2 = value;
                break;
        }
    }

    @Override
    public final void setLongProperty(int index, long value) {
        switch (index) {
            case 0:
                startTime = value;
                break;
            case 2:
                size2 = value;
                break;
            default:
                super.setLongProperty(index, value);
                break;
        }
    }

    @Override
    public void setStringProperty(int index, String value) {
        switch (index) {
            case 7:
                message = value;
                break;
            case 4:
                url = value;
                break;
            case 6:
                checksum = value;
                break;
            default:
                super.setStringProperty(index, value);
                break;
        }
    }

    /**
     * In this class the four hooks keep nothing, so getChunks returns null and writeTo writes
     * nothing unless a subclass overrides them.
     */
    protected void setHeader(@Nullable byte[] value) {

    }

    protected void setChunks(@Nullable List<byte[]> value) {

    }

    protected byte[] getHeader() {
        return null;
    }

    protected List<byte[]> getChunks() {
        return null;
    }

    /**
     * Resets index to 0 and stores folder and block size directly; header and chunks pass through
     * the hooks, so they are kept only where a subclass stores them.
     */
    protected void init(@Nullable String value, @Nullable byte[] bytes,
                        @Nullable List<byte[]> blocks,int block) {
        this.index = 0;
        this.folder = value;
        setHeader(bytes);
        setChunks(blocks);
        blockSize = block;
    }

    @Override
    public final int getOffset() {
        return offset2;
    }

    @Override
    public final int getLength() {
        return length;
    }

    public final void setSizes(int length, int offset, int index) {
        this.length = length;
        this.offset2 = offset;
        this.index = index;
    }

    /**
     * The same value becomes long offset 2 and, together with the contact, is passed to
     * BaseItem.buildKey to form string 6.
     */
    public final void setChecksum(Contact contact, long value) {
        size2 = value;
        checksum = BaseItem.buildKey(contact, value);
    }

    @Override
    public void setTimes(int status, long timestamp) {
        this.status = status;
        this.startTime = timestamp;
    }

    @Override
    public String getChecksum() {
        return checksum;
    }

    @Override
    public void clearTransfer() {
        // With offset back at 0, writeTo will write again if the hooks supply chunks.
        offset2 = length = 0;
    }

    @Override
    public final long getTimestamp() {
        return startTime;
    }

    @Override
    public final int getType() {
        return index;
    }

    @Override
    public final void setMediaUrl(String folder) {
        this.folder = folder;
    }

    public final void setCaption(String value) {
        name = value;
    }

    /**
     * Reads priority, the field behind flag 6 and setTransferStatus.
     */
    @Override
    public final int getRetryCount() {
        return priority;
    }

    @Override
    public final void setUrl(String value) {
        url = value;
    }

    @Override
    public final int getVoteRecipients() {
        // Reads errorCount, flag 2, which setDownloaded writes.
        return errorCount;
    }

    @Override
    public final int getDownloaded() {
        // Returns the span offset, the same value as getOffset().
        return offset2;
    }

    @Override
    public final void setDownloaded(int downloaded) {
        errorCount = downloaded;
    }

    @Override
    public void setRetryCount(int retries) {
        // Writes mode2, flag 8, which getRecipients reads and isFinished checks.
        mode2 = retries;
    }

    @Override
    public final void setStatusCode(int statusCode) {
        // Writes threads, flag 5, which getRetries reads.
        threads = statusCode;
    }

    @Override
    public final void setTransferStatus(int transferStatus) {
        priority = transferStatus;
    }

    @Override
    public final int getTotalBytes() {
        return length;
    }

    @Override
    public final int getStatus() {
        return status;
    }

    @Override
    public int getRecipients() {
        return mode2;
    }

    @Override
    public final int getRetries() {
        return threads;
    }

    public final void setIndex(int index) {
        this.index = index;
    }

    @Override
    public final void setLength(int length) {
        this.length = length;
    }

    @Override
    public final void setOffset(int offset) {
        this.offset2 = offset;
    }

    @Override
    public final String getServerId() {
        return url;
    }

    @Override
    public final String getSource() {
        return extension;
    }

    @Override
    public final String getCaption() {
        return name;
    }

    @Override
    public final String getMediaUrl() {
        return folder;
    }

    public final String getVoteId() {
        // Returns message, string 7, as stored; only getString maps null to an empty string.
        return message;
    }

    @Override
    public final void setVoteId(String id) {
        message = id;
    }

    @Override
    public final void setReviewer(String text) {
        // Writes extension, which getSource returns.
        extension = text;
    }

    @Override
    public boolean hasIntProperty(int option) {
        return option == 5
                || option == 6
                || option == 0
                || option == 2
                || option == 8;
    }

    @Override
    public final boolean hasOptionalProperty(int field) {
        // Long offsets 0 and 2 are handled here, and any other is left to the superclass.
        return field == 0 || field == 2
                || super.hasOptionalProperty(field);
    }

    @Override
    public boolean hasRequiredProperty(int option) {
        // Strings 4, 6 and 7 are handled here, matching the cases in getString.
        return option == 4
                || option == 6
                || option == 7
                || super.hasRequiredProperty(option);
    }

    public final boolean isFinished() {
        // An incoming item is never finished; otherwise only mode2 values 1 and 3 count as
        // unfinished, so the default 0 counts as finished.
        if (isIncomingMessage()) {
            return false;
        }
        switch (mode2) {
            case 1:
            case 3:
                return false;
        }
        return true;
    }

    @Override
    public long getTimeSent() {
        // Returns size2, long offset 2, which setChecksum also sets.
        return size2;
    }
}
