/*
 * Keeps a fixed-capacity circular byte store in a file named path followed directly by "data". The
 * first 4 bytes of the file hold the write position as a little-endian int. Writes past the
 * capacity wrap around to byte 4, and reads with offsets past the capacity wrap the same way.
 * Capacity is clamped to the range 16,777,216 to 1,073,741,824 bytes. dataLength keeps the
 * furthest position ever written, and close saves the position through writeHeader while the
 * stream is still set.
 */
package app.history2;

import app.core2.FileUtils;
import app.util2.ByteStream;

public final class StreamBuffer
{
  /**
   * Null once close has run, and null when the file could not be opened. Most methods then do
   * nothing or return 0 or false.
   */
  private FileUtils stream = null;
  private final Header header = new Header();
  /**
   * reset and writeHeader act only while this is true. reopen sets it from the stream's isOpen.
   */
  private boolean ready = true;
  private int dataLength;
  private int capacity;

  private final class Header
  {
    private final byte[] headerBytes;
    public int length;

    public final void readFrom(ByteStream input)
    {
      // Reading fewer than 4 bytes falls back to position 4. Otherwise the bytes are read
      // little-endian, so 10 00 00 00 gives 16.
      if (((FileUtils) input).read(headerBytes, 0, 4) != 4) length = 4;
      else length = (headerBytes[0] & 0xff) + ((headerBytes[1] & 0xff) << 8) + ((headerBytes[2] & 0xff) << 16) + ((headerBytes[3] & 0xff) << 24);
    }

    public final void reset()
    {
      headerBytes[3] = 0;
      headerBytes[2] = 0;
      headerBytes[1] = 0;
      headerBytes[0] = 0;
      // Position 4 is the first data byte after the header.
      length = 4;
    }

    public final void writeTo(ByteStream output)
    {
      headerBytes[0] = (byte) (length & 0xff);
      headerBytes[1] = (byte) ((length & 0xff00) >> 8);
      headerBytes[2] = (byte) ((length & 0xff0000) >> 16);
      headerBytes[3] = (byte) ((length & 0xff000000) >> 24);
      output.readChunk(headerBytes, 0, 4);
    }

    private Header()
    {
      headerBytes = new byte[4];
      length = 4;
    }
  }

  public final int getPosition()
  {
    var stream = this.stream;
    if (stream == null) return 0;
    stream.ensureBytes(header.length);
    // Returns the current write position, or 0 when closed.
    return header.length;
  }

  public final void reopen()
  {
    var stream = this.stream;
    if (stream == null)
    {
      ready = false;
    }
    else
    {
      stream.rewind();
      ready = stream.isOpen();
    }
  }

  public final void reset()
  {
    var stream = this.stream;
    if (ready && stream != null)
    {
      // Clears the data as well as the position: the header goes back to position 4, and
      // dataLength goes back to 0.
      stream.ensureBytes(0);
      stream.seekTo(0L);
      header.reset();
      stream.flush();
      dataLength = 0;
    }
  }

  public final void close()
  {
    // Must run before stream is cleared, because writeHeader does nothing without a stream.
    writeHeader();
    var port = this.stream;
    stream = null;
    if (port != null) port.close();
  }

  public final void flush()
  {
    var stream = this.stream;
    if (stream != null) stream.flush();
  }

  public final void writeHeader()
  {
    var stream = this.stream;
    if (ready && stream != null)
    {
      stream.ensureBytes(0);
      header.writeTo(stream);
      stream.flush();
    }
  }

  public final int getDataLength()
  {
    // A store holding no more than the 4-byte header reports 0.
    return stream != null && dataLength > 4 ? dataLength : 0;
  }

  public final boolean isRangeValid(int offset, int length)
  {
    return offset >= 0 && length > 0 && offset + length <= capacity;
  }

  public final boolean isOpen()
  {
    return stream != null;
  }

  public final boolean isReady()
  {
    return ready;
  }

  /**
   * Offsets past the capacity are wrapped into the data area after the header. For capacity C,
   * offset C-10 and length 30 read 10 bytes at C-10 and 20 bytes from offset 4.
   */
  public final boolean read(byte[] dest, int offset, int length)
  {
    if (offset < 0 || length < 1) return false;
    var stream = this.stream;
    if (stream == null) return false;
    // Maps offsets past the capacity back into the data area. With capacity C, offset C+6 becomes
    // 4+(C+2)%(C-4) = 10. Offsets 0 to 3 map to themselves, because Java's remainder keeps the
    // sign of a negative dividend.
    offset = 4 + (offset - 4) % (capacity - 4);
    int origin = offset + length;
    int overflow = origin > capacity ? origin - capacity : 0;
    // Fails when the part before the wrap reaches beyond the file's length, or when the wrapped
    // part is larger than the offset.
    if (origin - overflow > stream.length() || overflow > offset) return false;
    stream.ensureBytes(offset);
    int dataSplit = length - overflow;
    stream.read(dest, 0, dataSplit);
    if (overflow > 0)
    {
      stream.ensureBytes(4);
      stream.read(dest, dataSplit, overflow);
    }
    return true;
  }

  public final boolean setCapacity(int capacity)
  {
    // A request of 1000 becomes 16,777,216. The new capacity is refused, and false returned, if it
    // would fall below data already written.
    if (capacity < 0x1000000) capacity = 0x1000000;
    else if (capacity > 0x40000000) capacity = 0x40000000;
    if (capacity >= dataLength)
    {
      this.capacity = capacity;
      return true;
    }
    return false;
  }

  public final int write(byte[] data)
  {
    var stream = this.stream;
    if (stream == null || data == null) return 0;
    int length = data.length;
    // header.length is the write position, so end is where this write would stop without wrapping.
    int end = header.length + length;
    int overflow = end > capacity ? end - capacity : 0;
    int dataSplit = length - overflow;
    int count = stream.readChunk(data, 0, dataSplit);
    // A short first chunk returns 0 without advancing the position.
    if (count != dataSplit) return 0;
    header.length += count;
    int written = count;
    // Recorded before the wrap, so a write that reaches the capacity is counted in full.
    if (dataLength < header.length) dataLength = header.length;
    // The part past the capacity wraps around to just after the header
    if (overflow > 0)
    {
      // With capacity C, position C-2 and 5 bytes: 2 bytes go at the end, 3 go from byte 4, the
      // position becomes 7, and the method returns 5.
      header.length = 4;
      stream.ensureBytes(4);
      int nextCount = stream.readChunk(data, dataSplit, overflow);
      header.length += nextCount;
      written += nextCount;
    }
    if (dataLength < header.length) dataLength = header.length;
    return written;
  }

  public StreamBuffer(String path, int capacity)
  {
    if (capacity < 0x1000000) capacity = 0x1000000;
    else if (capacity > 0x40000000) capacity = 0x40000000;
    this.capacity = capacity;
    FileUtils.createFolder(path);
    ready = true;
    if (stream == null && path != null)
    {
      var file = new FileUtils(path + "data", 1);
      if (file.isOpen())
      {
        stream = file;
        int length = file.length();
        // A file holding only the header, or less, keeps position 4.
        if (length > 4) header.readFrom(file);
        if (length > capacity) file.seekTo(capacity);
        dataLength = file.length();
        // Keeps a saved position inside 4 to capacity, even if the header held a larger or smaller
        // value.
        header.length = Math.max(4, Math.min(header.length, capacity));
      }
    }
  }

  public final static void deleteStorage(String path)
  {
    // Uses the same file name the constructor opens.
    FileUtils.deleteFile(path + "data");
  }
}
