/*
 * Wraps a RandomAccessFile as a ByteStream and adds static helpers that delete a file or create a
 * folder. The constructor opens the file and leaves the field null when opening fails or the file
 * is too large for int offsets. Each I/O method checks that field and returns a neutral value such
 * as 0, -1 or false instead of throwing, so isOpen tells whether the stream is usable. Errors from
 * the underlying file are swallowed per call.
 */
package app.core2;

import app.chat.Log2;
import app.util2.ByteStream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class FileUtils implements ByteStream {
	private RandomAccessFile file;
	private String path;

	public FileUtils(String path, int mode) {
		this.path = path;
		// Mode 1 opens read-write and creates a missing file; any other mode opens read-only,
		// which fails if the file does not exist.
		boolean writable = (mode == 1);
		String openMode = writable ? "rw" : "r";
		try {
			file = new RandomAccessFile(path, openMode);
			// Offsets are ints, so files that are too large or whose size can't be read are refused
			boolean tooLarge = true;
			// If length() throws, tooLarge stays true and the file is closed as well.
			try {
				tooLarge = file.length() > Integer.MAX_VALUE;
			}
			catch (IOException ignored) {
			}
			if (tooLarge) {
				try {
					file.close();
				}
				catch (IOException ignored) {
				}
				file = null;
			}
		}
		catch (Throwable ex) {
			// The constructor never throws; open failures only leave file null.
			Log2.logError("Error opening file" + ex);
		}
	}

	public static boolean deleteFile(String path) {
		boolean deleted;
		try {
			deleted = new File(path).delete() ? true : false;
		}
		catch (Throwable e) {
			deleted = false;
		}

		return deleted;
	}

	public static boolean createFolder(String path) {
		if (path == null) {
			return false;
		}

		try {
			File folder = new File(path);
			// mkdirs returns false when the folder already exists, so an existing directory still
			// counts as success.
			if (!folder.mkdirs()) {
				if (folder.isDirectory() && folder.exists()) {
					return true;
				}
				Log2.logError("Error creating folder");
				return false;
			}
		} catch (Throwable e) {
			Log2.logException("Error opening folder", e);
			return false;
		}
		return true;
	}

	@Override
	public final void close() {
		if (file == null) {
			return;
		}
		try {
			file.close();
		}
		catch (Throwable ignored) {
		}
		// Nulling the field makes later calls see a closed stream and repeat close calls no-ops.
		file = null;
	}

	@Override
	public final void flush() {
		if (file == null) {
			return;
		}
		try {
			// Forces written data down to the storage device through the file descriptor; failures
			// are ignored.
			file.getFD().sync();
		}
		catch (Throwable ignored) {
		}
	}

	@Override
	public final int length() {
		if (file == null) {
			return 0;
		}
		int len = 0;
		try {
			len = (int)file.length();
		}
		catch (Throwable ignored) {
		}
		return len;
	}

	@Override
	public final int readChunk(byte[] buffer, int offset, int count) {
		if (file == null) {
			return 0;
		}
		try {
			// Writes count bytes from buffer at offset at the current file position, reporting
			// count on success and 0 on any failure.
			file.write(buffer, offset, count);
		}
		catch (Throwable e) {
			return 0;
		}
		return count;

	}

	@Override
	public final boolean seekTo(long ts) {
		if (file == null) {
			return false;
		}
		try {
			// Sets the file's length to ts bytes, truncating or extending it.
			file.setLength(ts);
		}
		catch (Throwable e) {
			return false;
		}
		return true;
	}

	@Override
	public final boolean ensureBytes(int position) {
		if (file == null) {
			return false;
		}
		try {
			// Moves the file pointer, so the next read or write starts at position.
			file.seek((long)position);
		}
		catch (Throwable e)	{
			return false;
		}
		return true;
	}

	// Closes the file once it was deleted from disk
	@Override
	public final void rewind() {
		if (file == null) {
			return;
		}
		File f_ = new File(path);
		if (f_.exists() == false) {
			close();
		}

	}

	@Override
	public final int read(byte[] buffer, int offset, int count) {
		if (file == null) {
			return -1;
		}
		try {
			// Passes through RandomAccessFile.read, which gives -1 at end of file; -1 also means
			// not open or an error.
			return file.read(buffer, offset, count);
		}
		catch (Throwable e) {
			return -1;
		}
	}

	@Override
	public final boolean isOpen() {
		return file != null;
	}

	@Override
	public final int readFully(byte[] buffer) {
		// A null buffer gives 0; otherwise the whole buffer goes through readChunk.
		return buffer != null ? this.readChunk(buffer, 0, buffer.length) : 0;
	}
}
