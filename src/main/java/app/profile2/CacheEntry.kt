/*
 * Describes a cached file by kind, name, size, modification time and filename, and recycles
 * instances through a one-slot pool guarded by the class lock. obtain takes the pooled instance
 * when there is one and otherwise constructs a new one, while recycle refills the slot only while
 * it is empty. makeKey builds a string key from a hash, the kind category and zero-padded length
 * and modification time. The two comparator getters create their comparator on the first call and
 * cache it in the companion.
 */
package app.profile2

import app.core.BaseComparator

class CacheEntry(
    kind: Int,
    name: String?,
    lastModified: Long,
    length: Long,
    filename: String
) {
    /**
     * Always 0 or 1, because both the constructor and obtain map any nonzero kind to 1.
     */
    var kind: Int
        private set
    private var name: String?
    var lastModified: Long
    var length: Long
        private set
    var filename: String
    var released: Boolean
        private set

    /**
     * Leaves name and kind untouched, and clears released so that a recycled entry is usable again
     * after markReleased.
     */
    fun reset(lastModified: Long, length: Long, filename: String) {
        this.lastModified = lastModified
        this.length = length
        this.filename = filename
        this.released = false
    }

    override fun toString(): String {
        val sb = StringBuilder()
        // A null name is appended by StringBuilder as the text null.
        sb.append(if (kind == KIND_DEFAULT) "user " else "channel ")
        sb.append(name)
        return sb.toString()
    }

    companion object {
        private val KIND_DEFAULT = 0

        private var primaryComparator: BaseComparator? = null

        private var secondaryComparator: BaseComparator? = null

        private var pool: CacheEntry? = null

        @JvmStatic
        fun obtain(kind: Int, filename: String): CacheEntry {
            synchronized(CacheEntry::class.java) {
                val entry: CacheEntry
                if (pool != null) {
                    entry = pool!!
                    pool = null
                    entry.kind = if (kind == 0) 0 else 1
                    entry.filename = filename
                } else {
                    entry = CacheEntry(kind, null, 0, 0, filename)
                }
                return entry
            }
        }

        @JvmStatic
        fun makeKey(kind: Int, lastModified: Long, length: Long, hash: String): String {
            val sb = StringBuilder()
            sb.append(hash)
            sb.append("-")
            sb.append(if (kind == 0) 0 else 1)
            sb.append("-")
            var lastModifiedString = length.toString()
            if (lastModifiedString.length < 10) {
                val count: Int = 10 - lastModifiedString.length
                for (i in 0 until count) {
                    sb.append("0")
                }
            }
            sb.append(lastModifiedString)
            sb.append("-")
            lastModifiedString = lastModified.toString()
            if (lastModifiedString.length < 10) {
                val count: Int = 10 - lastModifiedString.length
                for (i in 0 until count) {
                    sb.append("0")
                }
            }
            sb.append(lastModifiedString)
            return sb.toString()
        }

        @JvmStatic
        fun ensurePrimaryComparator(): BaseComparator {
            var comparator = primaryComparator
            if (comparator == null) {
                comparator = PrimaryComparator()
                primaryComparator = comparator
            }
            return comparator
        }

        @JvmStatic
        fun ensureSecondaryComparator(): BaseComparator {
            var comparator = secondaryComparator
            if (comparator == null) {
                comparator = SecondaryComparator()
                secondaryComparator = comparator
            }
            return comparator
        }

        @JvmStatic
        fun recycle(entry: CacheEntry) {
            synchronized(CacheEntry::class.java) {
                if (pool == null) {
                    pool = entry
                }
            }
        }

        @JvmStatic
        fun markReleased(entry: CacheEntry) {
            entry.released = true
        }
    }

    init {
        this.kind = if (kind == 0) 0 else 1
        this.name = name
        this.lastModified = lastModified
        this.length = length
        this.filename = filename
        released = false
    }
}
