package app.ui;

/**
 * Small key-value store.
 */
public interface KeyValueStore {
    /**
     * getInt2 is the only getter that takes an explicit default. The other getters leave the
     * missing-key result to the implementation.
     */
    boolean hasKey(String key);
    long getLong(String key);
    boolean putString(String key, String value);
    boolean hasFlag(String key);
    String getString2(String key);
    boolean isEnabled(String key);
    String[] getStringArray(String key);
    boolean putStringIfAbsent(String key, String value);
    int getInt2(String key, int defaultValue);
    String getSecret(String key);
    boolean putInt(String key, int value);
    byte[] getBytes(String key);
    boolean putBytesArray(String key, byte[][] value);
    boolean putBytes(String key, byte[] value);
    void remove(String key);

    /**
     * Deletes the file stored under the name (putBytes); false when there was none.
     */
    boolean delete(String name);
}
