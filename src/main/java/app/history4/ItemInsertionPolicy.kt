/*
 * Adds a check of whether an item may go at an index among the current items.
 */
package app.history4

interface ItemInsertionPolicy : HistoryItemProvider {
    fun canInsertAt(index: Int, currentItems: Collection<Any>): Boolean
}
