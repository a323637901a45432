/*
 * Supplies the SyncController on each call as TimerManager.getInstance().
 */
package app.ui

import app.core2.TimerManager

class DefaultItemSupplier : ItemSupplier {
    override fun get(): SyncController {
        return TimerManager.getInstance()
    }
}
