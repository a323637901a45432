package app.core;

/**
 * Interface: FileStore
 * Provides access to a generic file store.
 */
public interface FileStore {
	/**
	 * Deletes a file.
	 *
	 * @param  name
	 *             The name of the file to delete.
	 * @return True if successful, false otherwise.
     */
	boolean deleteFile(String name);

	/**
	 * Returns the size of a file.
	 *
	 * @param  name
	 *             The name of the file to return the size of.
	 * @return The size of the file.
     */
	long getFileSize(String name);

	/**
	 * Renames a file in this store.
	 *
	 * @param oldName
	 *             The old name of the file.
	 * @param newName
	 *             The new name of the file.
	 * @return True if successful, false otherwise.
	 */
	boolean renameFile(String oldName, String newName);

	/**
	 * Closes this file store.
     */
	void close();

	/**
	 * Creates a new file store at the currently configured path.
	 *
	 * @return True if successful, false otherwise.
     */
	boolean create();

	/**
	 * Returns a list of all files stored.
	 *
	 * @return An array of file names.
     */
	String[] listFiles();

	/**
	 * Destroys this file store.
	 */
	void delete();

	/**
	 * Writes data to a file in this store.
	 *
	 * @param name
	 *             The name of the file to write.
	 * @param data
	 *             The data to write.
	 * @return True if successful, false otherwise.
     */
	boolean writeFile(String name, byte[] data);

	/**
	 * Writes data to a file in this store.
	 *
	 * @param name
	 *             The name of the file to write.
	 * @param data
	 *             An array of data segments to write.
	 * @return True if successful, false otherwise.
     */
	boolean writeFileParts(String name, byte[][] data);

	/**
	 * Sets the path to this store.
	 *
	 * @param path
	 *             The path to the file store.
	 */
	void setPath(String path);

	/**
	 * Returns the path to this store.
	 *
	 * @return The path to the file store.
	 */
	String getPath();

	/**
	 * Returns the total size of this store.
	 *
	 * @return The size of the store.
     */
	long getTotalSize();

	/**
	 * Opens this store.
	 *
	 * @return True if successful, false otherwise.
     */
	boolean open();
}
