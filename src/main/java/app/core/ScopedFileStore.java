/*
 * File operations shared by DirectoryFileStore, which uses a local directory, and
 * PrefixedFileStore, which keeps entries in a KeyValueStore under a name prefix.
 */
package app.core;

public interface ScopedFileStore {
   boolean deleteFile(String name);

   long getFileSize(String name);

   boolean renameFile(String oldName, String newName);

   void close();

   String[] listFiles();

   boolean writeFile(String name, byte[] data);

   boolean writeFileParts(String name, byte[][] data);

   boolean isAvailable();

   String getPath();

   String getFullPath(String name);

   void open();

   boolean isPersistent();
}
