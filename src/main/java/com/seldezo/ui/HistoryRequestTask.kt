/*
 * Loads one history page in the background and posts the outcome to the UI runner. Status and page
 * items travel in a shared Ref and list to HistoryUpdateRunnable, which applies them only if the
 * same channel and queue are still shown.
 */
package com.seldezo.ui

import app.contacts.model.Contact
import app.core.BaseTask
import app.core2.AppState
import app.history2.HistoryQueue
import app.history2.LoadState
import app.history4.HistoryActions
import kotlin.jvm.internal.Ref

class HistoryRequestTask internal constructor(
    internal val owner: ChatController,
    internal val filter: HistoryQueue?,
    internal val account: Contact?,
    internal val pageIndex: Int,
    internal val listener: HistoryActions,
    internal val pageSize: Int,
    internal val maxItems: Int
) : BaseTask("history request") {

    /**
     * Status is decided in this order: the account's history off, offline not allowed, no queue, queue
     * with messages. Only the last case loads a page.
     */
    override fun execute() {
        val status = Ref.ObjectRef<LoadState>()
        val items = ArrayList<Any>()
        if (!owner.client.hasPendingUpdates()) {
            status.element = LoadState.OFF
        } else if (!owner.client.isOfflineAllowed) {
            status.element = LoadState.UNAVAILABLE
        } else {
            val history = filter
            if (history == null) {
                status.element = LoadState.ERROR
            } else if (history.hasMessages()) {
                status.element = LoadState.LOADING
            } else {
                val tracker = owner.historySource
                // With no history source, nothing is loaded and items stay empty.
                tracker?.let {
                    // account must be non-null here or the !! throws.
                    it.attachHistory(
                        account!!,
                        AppState.getConfig().allowImageMessageEntry().value,
                        filter
                    )
                    val state = it.loadRecent(pageIndex)
                    ChatController.applyPage(owner, state, account, items, listener)
                }
            }
        }
        // Posted in every case, with owner.delay when ChatController.shouldDelay allows it and no
        // delay otherwise; pageSize and maxItems become the runnable's position and count.
        AppState.getUiRunner()?.postDelayed(
            HistoryUpdateRunnable(
                account,
                owner,
                filter,
                pageSize,
                status,
                items,
                maxItems
            ),
            if (ChatController.shouldDelay(owner)) owner.delay.toLong()
            else 0
        )
    }
}
