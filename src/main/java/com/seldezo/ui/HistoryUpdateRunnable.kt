/*
 * Applies a finished history load on the UI side, dropping it when the user has since moved to
 * another channel or the client's message view is a different queue object.
 */
package com.seldezo.ui

import app.contacts.model.Contact
import app.history2.HistoryQueue
import app.history2.LoadState
import kotlin.jvm.internal.Ref

class HistoryUpdateRunnable(
    val channel: Contact?,
    val owner: ChatController,
    val filter: HistoryQueue?,
    val position: Int,
    val status: Ref.ObjectRef<LoadState>,
    val items: List<Any>,
    val count: Int
) : Runnable {
    override fun run() {
        // The queue is compared by identity; channel must be non-null.
        if (channel!!.sameAs(owner.getChannel()) && this.filter === owner.client.messageView) {
            ChatController.applyResult(
                owner,
                this.position,
                status.element,
                items,
                count,
                ChatController.getCurrentIndex(owner)
            )
        }
    }
}
