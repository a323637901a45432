package app.history2;

import app.core.LocalFileStore;
import app.core.PathUtils;
import app.core2.FileUtils;
import app.util2.BooleanHolder;
import app.util2.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores image data on disk in an "images" folder below a root path.
 *
 * Files are named {@code <order>-<id>-<0|1>}, where the order is padded to at least
 * ten digits and the last part tells whether the entry is the full picture (1) or its thumbnail
 * (0): readEntry hands its listeners that flag, which the image views read as full size.
 */
public final class ImageCache {
    private final String rootName;
    private LocalFileStore directory;

    public ImageCache(String rootName) {
        this.rootName = rootName;
    }

    /**
     * Matches names produced by buildName. For a 10-digit order, n is 10 and the length is
     * 10+1+32+2 = 45, so 45-1-10-2 = 32. The prefix must be at least 10 characters, which padding
     * guarantees for non-negative orders.
     */
    private static boolean isImageName(String name) {
        if (name == null) return false;
        int n = name.indexOf('-');
        return n >= 10
                && name.length() - 1 - n - 2 == 32  // 32-character id followed by "-1" or "-0"
                && StringUtils.isHexRange(name, 0, n)
                && StringUtils.isHexRange(name, n + 1, 32)
                && name.charAt(n + 32 + 1) == '-'
                && (name.charAt(n + 32 + 2) == '0' || name.charAt(n + 32 + 2) == '1');
    }

    /**
     * Only names matching the entry pattern are deleted before the folder itself is removed. Other
     * files in the folder are left alone.
     */
    public static void clearDirectory(String root) {
        LocalFileStore store = new LocalFileStore();
        store.setPath(root + "images");
        store.open();
        String[] list = store.listFiles();
        if (list != null) {
            for (String name : list) {
                if (isImageName(name)) {
                    store.deleteFile(name);
                }
            }
        }
        store.delete();
        store.close();
    }

    /**
     * On a short write the file is deleted, so a truncated entry is never read back as complete.
     * Returns the full path, or null on any failure.
     */
    private String writeEntry(RemoteMedia remote, byte[] data, boolean full) {
        String name = PathUtils.joinPath(this.directory.getPath(), buildName(remote, full));
        FileUtils file = new FileUtils(name, 1);
        if (!file.isOpen()) {
            return null;
        }
        file.seekTo(0L);
        int written = file.readFully(data);
        boolean ok = data.length == written;
        if (ok) {
            file.flush();
        }
        file.close();
        if (!ok) {
            FileUtils.deleteFile(name);
            return null;
        }
        return name;
    }

    /**
     * Padding to ten digits makes names sort by order for orders up to ten digits. For example,
     * order 42 of a full picture gives "0000000042-<id>-1". Longer orders are not cut.
     */
    private static String buildName(RemoteMedia remote, boolean full) {
        StringBuilder builder = new StringBuilder();
        String order = Long.toString(remote.created);
        if (order.length() < 10) {
            for (int i = 0; i < 10 - order.length(); ++i) {
                builder.append("0");
            }
        }

        builder.append(order).append("-").append(remote.id).append((full ? "-1" : "-0"));
        return builder.toString();
    }

    public final void trimAll() {
        LocalFileStore store = this.directory;
        if (store == null) {
            return;
        }

        String[] list = store.listFiles();
        if (list != null) {
            for (String name : list) {
                if (isImageName(name)) {
                    store.deleteFile(name);
                }
            }
        }
    }

    /**
     * Removes both the thumbnail copy and the full copy of the entry.
     */
    public final void removeEntry(RemoteMedia remote) {
        LocalFileStore store = this.directory;
        if (store == null) {
            return;
        }

        store.deleteFile(buildName(remote, true));
        store.deleteFile(buildName(remote, false));
    }

    /**
     * Every open wipes the whole root folder first, so nothing cached earlier survives. If create
     * fails, directory stays null and every other method does nothing or returns null or false.
     */
    public final void open() {
        clearDirectory(this.rootName);
        this.directory = new LocalFileStore();
        this.directory.setPath(this.rootName + "images");
        if (!this.directory.create()) {
            this.directory = null;
        }
    }

    // Reads a stored entry back into memory; returns whether a complete copy
    // was found and delivered to the listener.
    public final boolean readEntry(RemoteMedia remote, boolean full, TransferListener listener) {
        LocalFileStore store = this.directory;
        if (store == null) {
            return false;
        }

        String name = PathUtils.joinPath(store.getPath(), buildName(remote, full));
        FileUtils file = new FileUtils(name, 0);
        if (!file.isOpen()) {
            return false;
        }

        boolean ok;
        int size = file.length();
        // An empty file counts as missing. A short read returns false without calling the
        // listener.
        if (size > 0) {
            byte[] data = new byte[size];
            int read = file.read(data, 0, data.length);
            file.close();
            ok = read == size;
            if (ok) {
                listener.onData(remote.id, data, full, name);
            }

            return ok;
        }

        file.close();
        return false;
    }

    /**
     * Returns null when there is no directory, no remote, or neither array. Otherwise the map goes
     * from full path to whether that file is the full picture. The full picture is written first,
     * and failed writes are just absent, so the map can be empty.
     */
    public final Map<String, BooleanHolder> load(RemoteMedia remote, byte[] thumb, byte[] full) {
        if (this.directory == null) {
            return null;
        }

        if (remote == null) {
            return null;
        }

        if (thumb == null && full == null) {
            return null;
        }

        HashMap<String, BooleanHolder> written = new HashMap<String, BooleanHolder>();
        if (full != null) {
            String name = this.writeEntry(remote, full, true);
            if (name != null) {
                written.put(name, new BooleanHolder(true));
            }
        }

        if (thumb != null) {
            String thumbName = this.writeEntry(remote, thumb, false);
            if (thumbName != null) {
                written.put(thumbName, new BooleanHolder(false));
            }
        }

        return written;
    }
}
