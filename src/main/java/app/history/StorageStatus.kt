/*
 * Outcomes of HistoryController.getStorageStatus, from available to permission missing.
 */
package app.history

enum class StorageStatus {
    AVAILABLE,
    UNKNOWN_ERROR,
    NO_STORAGE_PERMISSION,
    NO_STORAGE_PERMISSION_SILENT
}
