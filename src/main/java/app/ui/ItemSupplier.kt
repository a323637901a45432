package app.ui

/**
 * Supplies the SyncController the caller should use.
 */
interface ItemSupplier {
    fun get(): SyncController
}
