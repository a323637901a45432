package app.profile2

import app.core.BaseComparator

/**
 * Orders cache entries by age, eldest first.
 */
class PrimaryComparator : BaseComparator() {
    override fun compare(a: Any?, b: Any?): Int =
        (a as CacheEntry).lastModified.compareTo((b as CacheEntry).lastModified)
}

/**
 * Orders cache entries by kind, then file name: one entry per kind and key.
 */
class SecondaryComparator : BaseComparator() {
    override fun compare(a: Any?, b: Any?): Int {
        val x = a as CacheEntry
        val y = b as CacheEntry
        if (x.kind != y.kind) return x.kind.compareTo(y.kind)
        return x.filename.compareTo(y.filename)
    }
}
