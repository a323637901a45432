/*
 * Copies one poll sample into the view model: the duration text and the status's progress.
 */
package app.dispatch

import app.message.MessageStatus

class StatusUpdateRunnable(
    private val owner: CallInfoViewModel,
    private val statusText: String?,
    private val message: MessageStatus
) : Runnable{

    override fun run() {
            owner.timeData.setValue(statusText)
            owner.progressData.setValue(message.getProgress())
    }
}
