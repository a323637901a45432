package app.history4

internal interface ItemInsertionPolicy : ItemPolicy {
    /**
     * Returns whether an item may be placed at index, given the items already present.
     */
    fun canInsertAt(index: Int, currentItems: Collection<Any>): Boolean
}
