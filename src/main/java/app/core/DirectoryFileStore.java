/*
 * Adapts a LocalFileStore rooted at a directory path to ScopedFileStore. A null or empty path
 * leaves the inner store null, and then every call gives a neutral result: false, 0, null from
 * listFiles, an empty string for paths, and false from isAvailable. listFiles needs open first,
 * because the inner store only records its directory on create or open. Writes, sizes and renames
 * work from the path alone.
 */
package app.core;

public final class DirectoryFileStore implements ScopedFileStore {

	@Override
	public final boolean deleteFile(String name) {
		boolean deleted = false;
		if (this.store != null) {
			deleted = this.store.deleteFile(name);
		}

		return deleted;
	}

	@Override
	public final long getFileSize(String name) {
		long size = 0L;
		if (this.store != null) {
			size = this.store.getFileSize(name);
		}

		return size;
	}

	@Override
	public final boolean renameFile(String oldName, String newName)
	{
		boolean ok = false;
		if (store != null)
			ok = store.renameFile(oldName, newName);
		return ok;
	}

	@Override
	public final void close() {
		if (this.store != null) {
			this.store.close();
		}
	}

	@Override
	public final String[] listFiles() {
		String[] names = null;
		if (this.store != null) {
			names = this.store.listFiles();
		}

		return names;
	}

	@Override
	public final boolean writeFile(String name, byte[] data) {
		boolean written = false;
		if (this.store != null) {
			written = this.store.writeFile(name, data);
		}

		return written;
	}

	@Override
	public final boolean writeFileParts(String name, byte[][] data) {
		boolean written = false;
		if (this.store != null) {
			written = this.store.writeFileParts(name, data);
		}

		return written;
	}

	@Override
	public final String getFullPath(String name) {
		String fullPath = "";
		if (this.store != null) {
			fullPath = PathUtils.joinPath(this.store.getPath(), name);
		}

		return fullPath;
	}

	@Override
	public final String getPath() {
		String path = "";
		if (this.store != null) {
			path = this.store.getPath();
		}

		return path;
	}

	@Override
	public final void open() {
		if (this.store != null) {
			// create makes any missing directories before open checks for the directory, so
			// opening a new path succeeds.
			this.store.create();
			this.store.open();
		}
	}

	@Override
	public final boolean isAvailable() {
		return this.store != null;
	}

	@Override
   	public final boolean isPersistent() {
      return this.persistent;
   }

	private final boolean persistent = true;
	private LocalFileStore store;

	public DirectoryFileStore(String path) {
		if (!StringUtils.isNullOrEmpty(path)) {
			if (!path.endsWith("/")) {
				// The trailing slash lets callers of getPath append names directly; "data/cache"
				// becomes "data/cache/".
				path = path + "/";
			}

			this.store = new LocalFileStore();
			this.store.setPath(path);
		}

	}
}
