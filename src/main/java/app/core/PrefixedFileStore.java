/*
 * Presents entries of a KeyValueStore as files by putting a fixed prefix in front of each name
 * before every store call. Writes map to putBytes and putBytesArray, and size maps to getLong.
 * Listing asks getStringArray with the prefix and strips it back off. open and close do nothing,
 * getPath is always empty, and isAvailable and isPersistent always report true.
 */
package app.core;

import androidx.annotation.NonNull;
import app.ui.KeyValueStore;

public final class PrefixedFileStore implements ScopedFileStore {
   private String prefix;
   private KeyValueStore store;

   @Override
   public final boolean renameFile(String oldName, String newName)
   {
   	return this.store.putString(this.prefix + oldName, this.prefix + newName);
   }

   @Override
   public final String[] listFiles() {
      String[] names = this.store.getStringArray(this.prefix);
      if (names != null) {
         int index = 0;

         // Each entry is cut by the prefix length, in place in the array the store returned, so
         // each is expected to start with the prefix; "img_a" becomes "a" for prefix "img_". With
         // a null prefix, entries come back unchanged.
         for(int count = names.length; index < count; ++index) {
            String name = names[index];
            if (this.prefix != null) {
               name = name.substring(this.prefix.length());
            }

            names[index] = name;
         }
      }

      return names;
   }

	@Override
   public final void close() {
   }

	@Override
   public final boolean deleteFile(String name) {
      return this.store.hasKey(this.prefix + name);
   }

	@Override
   public final long getFileSize(String name) {
      return this.store.getLong(this.prefix + name);
   }

	@Override
   public final String getFullPath(String name) {
      return this.store.getString2(this.prefix + name);
   }

	@Override
   public final String getPath() {
      return "";
   }

	@Override
   public final boolean isAvailable() {
      return true;
   }

	@Override
   public final boolean isPersistent() {
      return true;
   }

	@Override
   public final void open() {
   }

	@Override
   public final boolean writeFile(String name, byte[] data) {
      return this.store.putBytes(this.prefix + name, data);
   }

	 @Override
   public final boolean writeFileParts(String name, byte[][] data) {
      return this.store.putBytesArray(this.prefix + name, data);
   }

	public PrefixedFileStore(@NonNull KeyValueStore store, String prefix) {
      this.store = store;
      this.prefix = prefix;
   }
}
