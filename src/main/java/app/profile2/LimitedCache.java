/*
 * Keeps a bounded set of reference-counted resources, each stored under its key plus a
 * one-character kind suffix, and evicts the least recently touched ones once the count passes the
 * limit. Each entry object sits in two sorted lists at once: one ordered by lookup key for
 * searches, and one ordered by touch time for eviction. An entry holds one acquired reference on
 * its resource for each list it belongs to, and each removal from a list releases one. Every
 * public method locks the instance, so adding, replacing, looking up and evicting keep both lists
 * and the reference counts in step.
 */
package app.profile2;

import android.os.SystemClock;

import app.core.BaseComparator;
import app.core2.ArrayList2;
import app.core2.ImageUtils;
import app.util2.BooleanHolder;
import app.util2.ListUtils;
import app.util2.StringUtils;

public final class LimitedCache {

    /**
     * Maximum number of entries kept. The constructor and setLimit never leave it negative, and at
     * zero addEntry stores nothing.
     */
    private int limit = 20;
    // sorted by last access time, oldest first
    private final ArrayList2 expiryOrder = new ArrayList2();
    // sorted by lookup key
    private final ArrayList2 entries = new ArrayList2();

    /**
     * One cached resource, shared as the same instance by both lists. Its touchedAt must not
     * change while it sits in expiryOrder, or the time-sorted search for it would look in the
     * wrong place.
     */
    private static final class CacheEntry {

        private static BaseComparator timeComparator;
        private static BaseComparator keyComparator;

        /**
         * Releases one reference on the resource. Callers invoke it once for each list the entry
         * leaves, which balances the two acquires made in addEntry.
         */
        final void invokeCallback() {
            ReferencedResource cb = callback;
            if (cb != null) {
                cb.release();
            }
        }

        /**
         * Orders by touchedAt ascending, so index 0 is the oldest. Entries touched in the same
         * second are ordered by lowercase key, then by exact key.
         */
        static BaseComparator timeComparator() {
            // Created lazily and kept in a static field. Objects that are not entries compare as
            // time 0 with an empty key.
            if (timeComparator == null) {
                timeComparator = new BaseComparator() {
                    @Override
                    public final int compare(Object o1, Object o2) {
                        long lastTime = 0;
                        String key1 = "";
                        if (o1 != null && (o1 instanceof CacheEntry)) {
                            final CacheEntry entry = (CacheEntry)o1;
                            lastTime = entry.touchedAt;
                            key1 = (entry.key != null ? entry.key : "");
                        }
                        long lastTime2 = 0;
                        String key2 = "";
                        if (o2 != null && (o2 instanceof CacheEntry)) {
                            final CacheEntry entry = (CacheEntry)o2;
                            lastTime2 = entry.touchedAt;
                            key2 = (entry.key != null ? entry.key : "");
                        }
                        if (lastTime != lastTime2) {
                            return (lastTime < lastTime2 ? -1 : 1);
                        }
                        // Ties within the same second fall back to a case-insensitive key order
                        // and then to the exact key, so distinct keys never compare equal; for
                        // example, "Ab0" and "ab0" touched in the same second are separated by the
                        // second step.
                        final int lower = ImageUtils.toLowerCase(key1).compareTo(ImageUtils.toLowerCase(key2));
                        return (lower != 0 ? lower : key1.compareTo(key2));
                    }
                };
            }
            return timeComparator;
        }

        /**
         * Orders by key and also accepts a bare String, which lets findIndex and compare search
         * the key-sorted list with the lookup string instead of building an entry.
         */
        static BaseComparator keyComparator() {
            if (keyComparator == null) {
                keyComparator = new BaseComparator() {
                    @Override
                    public final int compare(Object o1, Object o2) {
                        String key1 = "";
                        if (o1 != null) {
                            if (o1 instanceof CacheEntry) {
                                key1 = ((CacheEntry)o1).key;
                                if (key1 == null) {
                                    key1 = "";
                                }
                            } else if (o1 instanceof String) {
                                key1 = (String)o1;
                            }
                        }
                        String key2 = "";
                        if (o2 != null) {
                            if (o2 instanceof CacheEntry) {
                                key2 = ((CacheEntry)o2).key;
                                if (key2 == null) {
                                    key2 = "";
                                }
                            } else if (o2 instanceof String) {
                                key2 = (String)o2;
                            }
                        }
                        return StringUtils.compareCharSequences(key1, key2);
                    }
                };
            }
            return keyComparator;
        }

        CacheEntry(final long touchedAt, final long version, final String key, final ReferencedResource callback) {
            this.touchedAt = touchedAt;
            this.version = version;
            this.key = key;
            this.callback = callback;
        }

        /**
         * Holds the caller's key with the kind suffix already appended.
         */
        String key;
        /**
         * Whole seconds of elapsed realtime at the last add or lookup.
         */
        long touchedAt;
        long version;

        ReferencedResource callback;

    }

    /**
     * Drops the oldest entries until the key list holds no more than limit; for example, limit 2
     * with three entries removes only expiryOrder[0]. The oldest entry is taken from the time list
     * and released, then its match is removed from the key list and released again, so both
     * references the entry held are given back.
     */
    private final void evictOverflow() {
        while (limit < entries.size()) {
            final CacheEntry removeCE = (CacheEntry)expiryOrder.get(0);
            expiryOrder.remove(0);
            removeCE.invokeCallback();
            final CacheEntry entry = (CacheEntry)ListUtils.removeExisting(CacheEntry.keyComparator(), entries, removeCE);
            if (entry != null) {
                entry.invokeCallback();
            }
        }
    }

    /**
     * Stores or replaces the resource for key and kind and marks it touched now. An empty key or a
     * zero limit stores nothing and acquires nothing.
     */
    public final void addEntry(final int kind, final long version, final String key, final ReferencedResource callback) {
        synchronized (this) {
            if (ImageUtils.isEmpty(key) || limit <= 0) {
                return;
            }
            // Any nonzero kind maps to the suffix '1', so "abc" with kind 0 becomes "abc0", and
            // with kind 2 becomes "abc1".
            final String lookup = key + (kind == 0 ? '0' : '1');
            // The index is checked against the key again before use, so a slot is treated as an
            // existing entry only when its key matches the lookup.
            int index = entries.findIndex(CacheEntry.keyComparator(), lookup);
            if (index >= 0 && index < entries.size()) {
                final CacheEntry entry = (CacheEntry)entries.get(index);
                if (CacheEntry.keyComparator().compare(entry, lookup) == 0) {
                    // An existing entry is released and dropped from both lists before the new one
                    // goes in, so each lookup key appears at most once.
                    entry.invokeCallback();
                    entries.remove(index);
                    final CacheEntry removed = (CacheEntry)ListUtils.removeExisting(CacheEntry.timeComparator(), expiryOrder, entry);
                    if (removed != null) {
                        removed.invokeCallback();
                    }
                }
            }
            // Time is kept in whole seconds; for example, 12345 ms since boot gives 12. Entries
            // touched within the same second are ordered by key.
            final long realtime = SystemClock.elapsedRealtime();
            final long time = realtime / 1000L;
            final CacheEntry entry = new CacheEntry(time, version, lookup, callback);
            // One reference is taken for each list the new entry actually joins, and the two
            // releases on removal later balance these.
            if (ListUtils.addUniqueSorted(CacheEntry.keyComparator(), entries, entry) && callback != null) {
                callback.acquire();
            }
            if (ListUtils.addUniqueSorted(CacheEntry.timeComparator(), expiryOrder, entry) && callback != null) {
                callback.acquire();
            }
            // Eviction runs after insertion, so the new entry counts toward the limit.
            evictOverflow();
        }
    }

    /**
     * Removes the entry for key and kind if present, whatever the limit, and releases one
     * reference per list.
     */
    public final void removeEntry(final int kind, final String key) {
        synchronized (this) {
            if (ImageUtils.isEmpty(key)) {
                return;
            }
            final String lookup = key + (kind == 0 ? '0' : '1');
            int index = entries.findIndex(CacheEntry.keyComparator(), lookup);
            if (index >= 0 && index < entries.size()) {
                final CacheEntry entry = (CacheEntry)entries.get(index);
                if (CacheEntry.keyComparator().compare(entry, lookup) == 0) {
                    entry.invokeCallback();
                    entries.remove(index);
                    final CacheEntry removeEntry = (CacheEntry)ListUtils.removeExisting(CacheEntry.timeComparator(), expiryOrder, entry);
                    if (removeEntry != null) {
                        removeEntry.invokeCallback();
                    }
                }
            }
        }
    }

    /**
     * Performs the same removal as removeEntry, but only when the stored version differs from the
     * given one. A matching version leaves the entry in place, and a zero limit makes the call do
     * nothing.
     */
    public final void removeIfChanged(final int kind, final long version, final String key) {
        synchronized (this) {
            if (ImageUtils.isEmpty(key) || limit <= 0) {
                return;
            }
            final String lookup = key + (kind == 0 ? '0' : '1');
            int index = entries.findIndex(CacheEntry.keyComparator(), lookup);
            if (index >= 0 && index < entries.size()) {
                final CacheEntry entry = (CacheEntry)entries.get(index);
                if (CacheEntry.keyComparator().compare(entry, lookup) == 0 && entry.version != version) {
                    entry.invokeCallback();
                    entries.remove(index);
                    final CacheEntry entry2 = (CacheEntry)ListUtils.removeExisting(CacheEntry.timeComparator(), expiryOrder, entry);
                    if (entry2 != null) {
                        entry2.invokeCallback();
                    }
                }
            }
        }
    }

    /**
     * Returns the resource stored for key and kind with one extra reference that the caller must
     * release, or null. A version of 0 accepts any stored version, while a nonzero version that
     * differs evicts the entry and returns null. containsVersion is cleared first and set only on
     * a hit.
     */
    public final ReferencedResource acquire(final int kind, final long version, final String key, final BooleanHolder containsVersion) {
        if (containsVersion != null) {
            containsVersion.setFlag(false);
        }
        if (ImageUtils.isEmpty(key)) {
            return null;
        }
        synchronized (this) {
            final String lookup = key + (kind == 0 ? '0' : '1');
            int index = entries.findIndex(CacheEntry.keyComparator(), lookup);
            if (index >= 0 && index < entries.size()) {
                final CacheEntry entry = (CacheEntry)entries.get(index);
                if (CacheEntry.keyComparator().compare(entry, lookup) != 0) {
                    return null;
                }
                // For example, with an entry stored at version 5, asking with 0 or 5 is a hit,
                // while asking with 7 removes the entry.
                if (version != 0 && version != entry.version) {
                    entry.invokeCallback();
                    entries.remove(index);
                    final CacheEntry entry2 = (CacheEntry)ListUtils.removeExisting(CacheEntry.timeComparator(), expiryOrder, entry);
                    if (entry2 != null) {
                        entry2.invokeCallback();
                    }
                    return null;
                }
                if (containsVersion != null) {
                    containsVersion.setFlag(true);
                }
                final long realtime = SystemClock.elapsedRealtime();
                final long time = realtime / 1000L;
                // The entry is taken out of the time list under its old time, re-stamped, and
                // re-inserted, which moves it to the newest end. Its held references carry over
                // unchanged, because the time list gets it back and the key list never lost it.
                // Within the same second nothing moves.
                if (time != entry.touchedAt) {
                    final CacheEntry entry2 = (CacheEntry)ListUtils.removeExisting(CacheEntry.timeComparator(), expiryOrder, entry);
                    if (entry2 == entry) {
                        entry.touchedAt = time;
                        ListUtils.addUniqueSorted(CacheEntry.timeComparator(), expiryOrder, entry);
                    } else {
                        return entry2.callback;
                    }
                }
                // This acquire is the caller's extra reference, separate from the two the cache
                // holds.
                if (entry.callback != null) {
                    entry.callback.acquire();
                }
                return entry.callback;
            }
            return null;
        }
    }

    /**
     * Releases each entry twice, once for each list, to match the two references taken when it was
     * added, and then empties both lists.
     */
    public final void clearAll() {
        synchronized (this) {
            for (int i = 0; i < entries.size(); ++i) {
                ((CacheEntry)entries.get(i)).invokeCallback();
            }
            for (int j = 0; j < expiryOrder.size(); ++j) {
                ((CacheEntry)expiryOrder.get(j)).invokeCallback();
            }
            expiryOrder.clear();
            entries.clear();
        }
    }

    /**
     * Negative limits clamp to 0. A lower limit evicts the oldest entries at once, and 0 evicts
     * every entry through evictOverflow.
     */
    public final void setLimit(final int limit) {
        final int validLimit = (limit < 0 ? 0 : limit);
        synchronized (this) {
            if (this.limit != validLimit) {
                this.limit = validLimit;
                evictOverflow();
            }
        }
    }

    /**
     * Negative values clamp to 0, and the no-argument constructor keeps the default limit of 20.
     */
    public LimitedCache(final int limit) {
        this.limit = Math.max(limit, 0);
    }

    public LimitedCache() {
    }

}
