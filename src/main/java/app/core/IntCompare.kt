/*
 * Three-way comparison: -1, 0 or 1 when a is below, equal to or above b.
 */
package app.core

object IntCompare {
    @JvmStatic
    fun compareInts(a: Int, b: Int): Int {
        return if (a < b) -1 else if (a > b) 1 else 0
    }
}
