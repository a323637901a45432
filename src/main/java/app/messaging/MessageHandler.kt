/*
 * Gates message processing: matches skips an item when there is no context or when queueMessage
 * returns true, and otherwise runs process and posts a list update on success.
 */
package app.messaging

import app.message.BaseMessage

abstract class MessageHandler<T : BaseMessage>(
    private val environment: MessagingContext?
) : MessageFilter<T> {
    protected abstract fun process(item: T, context: MessagingContext): Boolean

    override fun matches(item: T): Boolean {
        val context = environment
        if (context == null || context.queueMessage(item)) {
            return false
        }
        val result = process(item, context)
        if (result) {
            context.eventBus.onListUpdated(item)
        }
        return result
    }
}
