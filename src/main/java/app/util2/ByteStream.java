/*
 * Declares a byte source that can be read in full or in chunks, sized, sought, rewound, flushed
 * and closed.
 */
package app.util2;

public interface ByteStream {
    int readFully(byte[] buffer);
    int readChunk(byte[] buffer, int offset, int count);
    int length();
    boolean ensureBytes(int count);
    void close();
    void flush();
    boolean isOpen();

    void rewind();
    boolean seekTo(long position);
    int read(byte[] buffer, int offset, int length);
}
