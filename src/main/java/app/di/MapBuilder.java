package app.di;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A Map builder.
 *
 * @param <K> The type of key for the Map
 * @param <V> The type of value for the Map
 */
public final class MapBuilder<K, V> {
  private final LinkedHashMap map;

  private MapBuilder() {
    // 9 / 0.75 + 1 gives capacity 13, which holds 9 entries without a resize at the default load
    // factor.
    map = new LinkedHashMap<>((int) (9 / 0.75F + 1.0F));
  }

  /**
   * Creates a builder for Map objects.
   *
   * @return A fresh builder instance
   */
  @SuppressWarnings("unchecked")
  public static MapBuilder builder() {
    return new MapBuilder<>();
  }

  /**
   * Puts a key-value pair in the Map being built.
   *
   * @param key The key of the pair be put in the Map under construction
   * @param value The value of the pair be put in the Map under construction
   * @return This builder
   */
  @SuppressWarnings({"unchecked", "ModifiedButNotUsed"})
  public final MapBuilder<K, V> put(K key, V value) {
    // A repeated key replaces its value but keeps its first position in iteration order.
    map.put(key, value);
    return this;
  }

  /**
   * Returns an unmodifiable Map containing the entries added to this builder.
   *
   * @return An unmodifiable Map instance
   */
  public final Map<K, V> build() {
    // The returned map wraps the builder's own map, so later put calls show through it.
    switch (map.size()) {
      case 0:
        return Collections.emptyMap();
      default:
        return Collections.unmodifiableMap(map);
    }
  }
}
