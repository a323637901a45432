/*
 * Ten int slots plus a bitmask of the slots that were set, so unset slots can report per-slot
 * defaults.
 */
package app.http2

import java.util.Arrays

/**
 * Map of up to 10 setting identifiers to int values, tracking which ones are set.
 */
class ValueSet {

    private var flags: Int = 0
    private val values: IntArray = IntArray(10)

    fun clear() {
        flags = 0
        Arrays.fill(values, 0, values.size, 0)
    }

    fun mergeFrom(other: ValueSet) {
        for (i in 0 until 10) {
            // Copies only the slots set in other, leaving this set's remaining slots and flags
            // untouched.
            if ((other.flags and (1 shl i)) != 0) {
                set(i, other.values[i])
            }
        }
    }

    operator fun set(index: Int, value: Int): ValueSet {
        // Out-of-range indexes are ignored, but the set is still returned for chaining.
        if (index >= 0 && index < values.size) {
            flags = flags or (1 shl index)
            values[index] = value
        }
        return this
    }

    /**
     * Reads raw storage without checking the mask, so an unset slot reads 0.
     */
    operator fun get(index: Int): Int = values[index]

    fun getValueAt1(): Int =
        if ((flags and (1 shl 1)) != 0) values[1] else -1

    fun getValueAt7(): Int =
        if ((flags and (1 shl 7)) != 0) values[7] else 65535

    fun getValueAt4(): Int =
        if ((flags and (1 shl 4)) != 0) values[4] else Int.MAX_VALUE

    fun getValueAt5OrDefault(defaultValue: Int): Int =
        if ((flags and (1 shl 5)) != 0) values[5] else defaultValue

    fun has(index: Int): Boolean =
        (flags and (1 shl index)) != 0

    /**
     * Counts the set bits; for example, slots 1, 4 and 7 set gives 3.
     */
    fun size(): Int = Integer.bitCount(flags)
}
