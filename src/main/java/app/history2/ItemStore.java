package app.history2;

import annotations.NonNull2;
import annotations.Nullable2;

import app.util2.Counter;
import app.util2.SortedObjectList;

/**
 * Storage for history items. Every method marked Nullable2 can return null when nothing matches,
 * so callers must check.
 */
public interface ItemStore {
    void bind(BaseItem item, StreamBuffer buffer, ImageCache cache);

    void clear();

    void close();

    @Nullable2
    ItemRow findCachedItem(@Nullable2 String key, boolean flag, int type, int count, @NonNull2 String name);

    @Nullable2
    ItemRow findItem(@Nullable2 String key, boolean flag, int type, int count, @NonNull2 String name);

    @Nullable2
    ItemRow findItemByKey(@Nullable2 String key, boolean flag, int type, int count, @NonNull2 String name);

    @Nullable2
    ItemRow findItemById(@NonNull2 String id);

    @Nullable2
    ItemRow findItemByPath(@Nullable2 String key, boolean flag, int type, int count, @NonNull2 String name);

    @Nullable2
    ItemRow findItemByTime(@NonNull2 String name, boolean flag, int type, long time, @Nullable2 String key);

    @Nullable2
    ItemRow insertItem(@NonNull2 String name, boolean flag, int type, int count, long time, @Nullable2 String key, long limit);

    void delete(BaseItem item);

    void remove(String id);

    @NonNull2
    SortedObjectList sortItems(Counter first, Counter second, Counter third, Counter fourth, Counter fifth, Counter sixth, Counter seventh);

    void update(SortedObjectList list);

    /**
     * Mutable result row. Fields a store leaves unset keep Java defaults (null and 0).
     */
    public final class ItemRow {
        public String name;
        public long timestamp;

    }
}
