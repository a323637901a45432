/*
 * Task that, for one contact, removes the last recents entry when its item type is 8, then runs
 * the refresh callback. The callback runs through the client's message view for that contact, or
 * directly when there is no message view.
 */
package com.seldezo.ui

import app.chat.UiAction
import app.contacts.model.Contact
import app.core.BaseTask
import app.messages.RecentsManager

class DeleteMessagesTask(
    private val owner: ChatController,
    private val target: Contact,
    private val onDone: ViewRefreshTask,
) : BaseTask("delete messages") {

    override fun execute() {

        val recentsQueue: RecentsManager = owner.client.recents
        val item = recentsQueue.findLastMessage(target)
        if (item != null && item.itemType == 8) {
            val s: String = item.hid
            recentsQueue.removeByItem(target, s)
        }
        val uiAction = UiAction(onDone, 2)
        val historyQueue = owner.client.messageView
        if (historyQueue != null) {
            historyQueue.runWithContact(target, uiAction)
        } else {
            uiAction.run()
        }
    }
}
