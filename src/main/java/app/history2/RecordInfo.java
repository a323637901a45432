/*
 * Holds the details of one record as given at construction: file name, path, type and label, raw
 * data, channel and count, a Cipher, and strings such as tag, key, token, hash and author. It also
 * holds size, start and end times, status and flags. Every field is final and read through a
 * getter, except chunks, which starts null and is filled only through setChunks.
 */
package app.history2;


import app.crypto.Cipher;

public final class RecordInfo {
    private final String author;
    private byte[][] chunks;
    private final int count;
    private final byte[] data;
    private final long endTime;
    private final String hash;
    private final String token;
    private final long size;
    private final String label;
    private final int channel;
    private final String key;
    private final int flags;
    private final long startTime;
    private final String type;
    private final String path;
    private final String fileName;
    private final long recordId;
    private final Cipher source;
    private final String tag;
    private final int status;

    /**
     * The arguments are stored as given with no checks, so null strings or arrays stay null and
     * the data array is shared with the caller, not copied.
     */
    public RecordInfo(long recordId, String fileName, String path, String type, String label, byte[] data, int channel, int count, Cipher source, String tag, String key, String token, String hash, long size, String author, long startTime, int status, int flags, long endTime) {
        super();
        this.recordId = recordId;
        this.fileName = fileName;
        this.path = path;
        this.type = type;
        this.label = label;
        this.data = data;
        this.channel = channel;
        this.count = count;
        this.source = source;
        this.tag = tag;
        this.key = key;
        this.token = token;
        this.hash = hash;
        this.size = size;
        this.author = author;
        this.startTime = startTime;
        this.status = status;
        this.flags = flags;
        this.endTime = endTime;
    }

    @Override
    public final String toString() {
        // Only the type and startTime appear in the text, with the start time under the label
        // recordingId; every other field is left out.
        return new StringBuilder("type = ").append(this.type).append("; recordingId = ").append(this.startTime).toString();
    }

    public final String getLabel() {
        return this.label;
    }

    public final byte[] getData() {
        // Returns the stored array itself, so writes by a caller change this record's data.
        return this.data;
    }

    public final String getToken() {
        return this.token;
    }

    public final long getEndTime() {
        return this.endTime;
    }

    public final int getChannel() {
        return this.channel;
    }

    public final String getHash() {
        return this.hash;
    }

    public final long getSize() {
        return this.size;
    }

    public final int getStatus() {
        return this.status;
    }

    public final String getTag() {
        return this.tag;
    }

    public final Cipher getSource() {
        return this.source;
    }

    public final String getAuthor() {
        return this.author;
    }

    /**
     * Null until setChunks is called; like getData, it returns the array itself.
     */
    public final byte[][] getChunks() {
        return this.chunks;
    }

    public final int getCount() {
        return this.count;
    }

    public final int getFlags() {
        return this.flags;
    }

    public final long getStartTime() {
        return this.startTime;
    }

    public final String getFileName() {
        return this.fileName;
    }

    public final String getPath() {
        return this.path;
    }

    public final String getKey() {
        return this.key;
    }

    public final long getRecordId() {
        return this.recordId;
    }

    public final String getType() {
        return this.type;
    }

    /**
     * The one mutable field; the array is kept as passed, not copied.
     */
    public final void setChunks(byte[][] value) {
        this.chunks = value;
    }
}
