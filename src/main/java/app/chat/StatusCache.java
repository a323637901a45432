package app.chat;

import java.util.HashMap;

/**
 * The status values each user last sent (image mode, flags and data flags), by kind and name.
 * StatusTask keeps it up to date as status payloads arrive.
 */
public final class StatusCache {
    private final HashMap<String, long[]> entries = new HashMap<>();

    public synchronized void update(String name, int kind, int imageState, long flags, long dataFlags) {
        entries.put(kind + ":" + name, new long[] {imageState, flags, dataFlags});
    }
}
