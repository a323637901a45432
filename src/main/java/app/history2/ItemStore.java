/*
 * Declares the storage a history list runs on: binding an item to a stream buffer and an image
 * cache, and looking up single rows by id or by several keyed searches. It also covers deleting or
 * removing items and loading or updating a whole sorted list. Lookups answer with a small ItemRow
 * that holds a name and a timestamp.
 */
package app.history2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util2.Counter;
import app.util2.SortedObjectList;

/**
 * Storage for history items. Every method marked Nullable can return null when nothing matches,
 * so callers must check.
 */
public interface ItemStore {
    void bind(BaseItem item, StreamBuffer buffer, ImageCache cache);

    void clear();

    void close();

    @Nullable
    ItemRow findBySidKey(@Nullable String key, boolean flag, int type, int count, @NonNull String name);

    @Nullable
    ItemRow findByVidKey(@Nullable String key, boolean flag, int type, int count, @NonNull String name);

    @Nullable
    ItemRow findByRshKey(@Nullable String key, boolean flag, int type, int count, @NonNull String name);

    @Nullable
    ItemRow findById(@NonNull String id);

    @Nullable
    ItemRow findByEmergencyKey(@Nullable String key, boolean flag, int type, int count, @NonNull String name);

    @Nullable
    ItemRow findByAuthor(@NonNull String name, boolean flag, int type, long time, @Nullable String key);

    @Nullable
    ItemRow findByAuthorAndTs(@NonNull String name, boolean flag, int type, int count, long time, @Nullable String key, long limit);

    void delete(BaseItem item);

    void remove(String id);

    /**
     * Unlike the lookups, this result is marked NonNull, so callers need no null check on it.
     */
    @NonNull
    SortedObjectList loadItems(Counter first, Counter second, Counter third, Counter fourth, Counter fifth, Counter sixth, Counter seventh);

    void update(SortedObjectList list);

    /**
     * The result of a lookup, with public fields that anyone holding it can change.
     */
    public final class ItemRow {
        public String name;
        public long timestamp;

    }
}
