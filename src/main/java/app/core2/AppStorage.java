/*
 * Stores app data for the KeyValueStore interface in two places: string and integer settings in
 * the private "preferences" SharedPreferences, and byte blobs as files in the application's files
 * directory. Blob writes go through replaceFile, which fills a "tmp" file in that directory and
 * then renames it to the target name. Preference edits are built while holding a lock on this
 * object and then committed through applyEditor. The file methods return false, null, zero or an
 * empty string when there is no files directory or an exception occurs, rather than throwing.
 */
package app.core2;

import android.content.Context;
import android.content.SharedPreferences;

import com.seldezo.ui.SeldezoBaseApplication;

import app.core.PathUtils;
import app.chat.Log2;
import app.ui.KeyValueStore;
import app.util2.ListUtils;

import java.io.File;
import java.io.RandomAccessFile;

public final class AppStorage implements KeyValueStore {

	/**
	 * Single shared instance, handed out by getInstance.
	 */
	private static final AppStorage instance = new AppStorage();

	@Override
	public final String getSecret(String key) {
		// An empty key returns "" without reading preferences; a missing key or any exception also
		// gives "".
		if (ImageUtils.isEmpty(key)) {
			return "";
		}
		try {
			SeldezoBaseApplication p = SeldezoBaseApplication.getInstance();
			SharedPreferences s = p.getSharedPreferences("preferences", Context.MODE_PRIVATE);
			return s.getString(key, "");
		} catch (Throwable unused) {
		}
		return "";
	}

	@Override
	public final boolean putBytesArray(String name, byte[][] array) {
		// Only the list is passed, so replaceFile writes its entries in order and skips null or
		// empty ones.
		return replaceFile(name, null, array);
	}

	@Override
	public final boolean putBytes(String name, byte[] array) {
		// The list is null here, so a zero-length array still produces an empty file under this
		// name.
		return replaceFile(name, array, null);
	}

	/**
	 * Writes buffer, or each entry of list when buffer is null, into dir/tmp, then renames tmp to
	 * name. It returns true only when the write finished and the rename succeeded. If both are
	 * null, an empty file is renamed into place.
	 */
	private boolean replaceFile(String name, byte[] buffer, byte[][] list) {
		// содержимое будет сохранено во временный файл, потом следует переименование
		SeldezoBaseApplication p = SeldezoBaseApplication.getInstance();
		File dir = p.getFilesDir();
		if (dir == null) {
			return false;
		}
		boolean ok = false;
		File temp = null;
		try {
			// имя временного
			temp = new File(dir, "tmp");
			// открыть файл для записи
			try (RandomAccessFile file = new RandomAccessFile(temp, "rw")) {
				// очистить файл, если там уже что-то было
				file.setLength(0);
				// записать содержимое
				if (buffer != null) {
					if (0 < buffer.length) {
						file.write(buffer);
					}
				} else if (list != null) {
					for (byte[] tmp : list) {
						if ((tmp != null) && (0 < tmp.length)) {
							file.write(tmp);
						}
					}
				}
				ok = true;
			} catch (Throwable ignored) {
				// ошибка при закрытии после успешной записи не отменяет переименование
			}
			// все ок, пробуем переименовать
			if (ok) {
				// переименовать временный в имеющийся
				File dst = new File(dir, name);
				ok = temp.renameTo(dst);
			} else {
				// Removes the partial temp file, so a failed write leaves any existing target file
				// as it was.
				temp.delete();
			}
		} catch (Throwable unused) {
			ok = false;
		}
		return ok;
	}

	@Override
	public final byte[] getBytes(String name) {
		try {
			SeldezoBaseApplication p = SeldezoBaseApplication.getInstance();
			File dir = p.getFilesDir();
			if (dir == null) {
				return null;
			}
			// Reads the whole file with a single read call and returns the buffer only when that
			// call returned exactly len bytes; an empty file, a missing file or a short read gives
			// null.
			try (RandomAccessFile file = new RandomAccessFile(new File(dir, name), "r")) {
				int len = (int)file.length();
				if (len > 0) {
					byte[] buf = ListUtils.newByteArray(len);
					int got = file.read(buf, 0, len);
					if (len == got) {
						return buf;
					}
				}
			}
		} catch (Throwable ex) {
		}
		return null;
	}

	@Override
	public final boolean delete(String name) {
		File dir = SeldezoBaseApplication.getInstance().getFilesDir();
		// The conditions are checked left to right, so a deletion is tried only when there is a
		// files directory and the name is not empty.
		return dir != null && !ImageUtils.isEmpty(name) && new File(dir, name).delete();
	}

	/**
	 * The path of the file that getBytes reads a name from; null without a files folder.
	 */
	public final String getInfo(String name) {
		File dir = SeldezoBaseApplication.getInstance().getFilesDir();
		return dir != null ? new File(dir, name).getPath() : null;
	}

	@Override
	public final boolean hasFlag(String key) {
		if (ImageUtils.isEmpty(key)) {
			return false;
		}
		SeldezoBaseApplication appContext = SeldezoBaseApplication.getInstance();
		SharedPreferences settings = appContext.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		// True when the key is present in preferences, whatever type its value was stored with.
		return settings.contains(key);
	}

	@Override
	public final boolean hasKey(String name) {
		try {
			SeldezoBaseApplication p = SeldezoBaseApplication.getInstance();
			File dir = p.getFilesDir();
			if (dir == null) {
				return false;
			}
			File file = new File(dir, name);
			// Deletes the named file and reports whether the deletion happened, so a missing file
			// gives false.
			return file.delete();
		} catch (Throwable ex) {
		}
		return false;
	}

	@Override
	public final boolean isEnabled(String name) {
		try {
			SeldezoBaseApplication p = SeldezoBaseApplication.getInstance();
			File dir = p.getFilesDir();
			if (dir == null) {
				return false;
			}
			// Checks existence only, so a directory with this name also counts.
			return new File(dir, name).exists();
		} catch (Throwable ignored) {
		}
		return false;
	}

	@Override
	public final boolean putString(String key, String value) {
		boolean ok = false;
		if (!ImageUtils.isEmpty(key)) {
			SeldezoBaseApplication p = SeldezoBaseApplication.getInstance();
			File dir = p.getFilesDir();
			if (dir != null) {
				try {
					// Renames the file called key to a file called value in the same directory;
					// value itself is not checked.
					ok = new File(dir, key).renameTo(new File(dir, value));
				} catch (Throwable ign) {
					// ошибка
				}
			}
		}
		return ok;
	}

	@Override
	public final long getLong(String name) {
		long len = 0;
		// Excluding "." and ".." keeps the files directory and its parent from being measured;
		// File.length gives 0 for a missing file.
		if (!ImageUtils.isEmpty(name) && !ImageUtils.isEmpty(name) && !name.equals(".") && !name.equals("..")) {
			SeldezoBaseApplication p = SeldezoBaseApplication.getInstance();
			File dir = p.getFilesDir();
			if (dir != null) {
				try {
					File file = new File(dir, name);
					len = file.length();
				} catch (Throwable ex) {
				}
			}
		}
		return len;
	}

	@Override
	public final void remove(String key) {
		if (ImageUtils.isEmpty(key)) {
			return;
		}
		SharedPreferences.Editor editor;
		// The editor is prepared while holding the lock, and applyEditor runs after the lock is
		// released.
		synchronized (this) {
			SeldezoBaseApplication p = SeldezoBaseApplication.getInstance();
			SharedPreferences s = p.getSharedPreferences("preferences", Context.MODE_PRIVATE);
			editor = s.edit();
			editor.remove(key);
		}
		applyEditor(editor, key);
	}

	@Override
	public final boolean putStringIfAbsent(String key, String value) {
		if (ImageUtils.isEmpty(key)) {
			return false;
		}
		SharedPreferences.Editor editor;
		synchronized (this) {
			SeldezoBaseApplication p = SeldezoBaseApplication.getInstance();
			SharedPreferences s = p.getSharedPreferences("preferences", Context.MODE_PRIVATE);
			editor = s.edit();
			// A null value is stored as "", which getSecret also returns for a missing key. The
			// put always runs and overwrites any existing value.
			if (value == null) {
				value = "";
			}
			editor.putString(key, value);
		}
		return applyEditor(editor, key);
	}

	@Override
	public final int getInt2(String key, int defaultValue) {
		if (ImageUtils.isEmpty(key)) {
			return defaultValue;
		}
		try {
			SeldezoBaseApplication p = SeldezoBaseApplication.getInstance();
			// If a non-int value is stored under this key, getInt throws ClassCastException, and
			// defaultValue is returned instead.
			return p.getSharedPreferences("preferences", Context.MODE_PRIVATE).getInt(key, defaultValue);
		} catch (Throwable ign) {
			return defaultValue;
		}
	}

	@Override
	public final boolean putInt(String key, int value) {
		if (ImageUtils.isEmpty(key)) {
			return false;
		}
		SharedPreferences.Editor editor;
		synchronized (this) {
			SeldezoBaseApplication p = SeldezoBaseApplication.getInstance();
			SharedPreferences s = p.getSharedPreferences("preferences", Context.MODE_PRIVATE);
			editor = s.edit();
			editor.putInt(key, value);
		}
		return applyEditor(editor, key);
	}

	private boolean applyEditor(SharedPreferences.Editor editor, String key) {
		try {
			// apply updates memory and queues the disk write before returning, so true does not
			// mean the value is already on disk.
			editor.apply();
			return true;
		} catch (Throwable ex) {
			Log2.logException("Failed to save value of " + key, ex);
			return false;
		}
	}

	@Override
	public final String getString2(String key) {
		if (ImageUtils.isEmpty(key)) {
			return "";
		}
		SeldezoBaseApplication appContext = SeldezoBaseApplication.getInstance();
		File dir = appContext.getFilesDir();
		// Returns only the joined path string; no file is created or checked.
		return (dir == null) ? "" : PathUtils.joinPath(dir.getAbsolutePath(), key);
	}

	@Override
	public final String[] getStringArray(String name) {
		String[] list = null;
		try {
			SeldezoBaseApplication p = SeldezoBaseApplication.getInstance();
			File dir = p.getFilesDir();
			if (dir == null) {
				return null;
			}
			// Lists names in the files directory that PrefixFilenameFilter accepts for name;
			// File.list gives null if listing fails.
			list = dir.list(new PrefixFilenameFilter(name));
		} catch (Throwable ignored) {
		}
		return list;
	}

	public static KeyValueStore getInstance() {
		return instance;
	}
}
