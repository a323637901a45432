/*
 * Declares a map-like store with Object keys and values.
 */
package app.util2;

public interface KeyValueStore {
    Object get(Object key);
    Object put(Object key, Object value);
    Object remove(Object key);
    boolean containsKey(Object key);

    int size();
    void clear();
}
