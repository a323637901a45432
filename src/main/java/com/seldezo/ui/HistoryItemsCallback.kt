package com.seldezo.ui

import app.history4.HistoryDetailsViewModel
import app.ui.AppGlobals

/**
 * Asked by the history panel's view model when the history is unavailable: whether the storage
 * permission is granted, and whether it can no longer be requested.
 */
internal class HistoryItemsCallback(private val owner: ChatController) : () -> HistoryDetailsViewModel.PermissionStatus {
    override fun invoke(): HistoryDetailsViewModel.PermissionStatus {
        val permissions = AppGlobals.permissions
        return HistoryDetailsViewModel.PermissionStatus(
            permissions.isStorageGranted(),
            !permissions.canRequestStorage(owner.parentActivity))
    }
}
