package app.ui

/**
 * Supplies the ContactListItem the caller should use.
 */
interface ItemSupplier {
    fun get(): ContactListItem
}
