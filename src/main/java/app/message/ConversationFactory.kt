/*
 * Builds NamedItem entries: createNamedItem from a contact name and an optional first message,
 * createItem from a message alone.
 */
package app.message

import app.ui.NamedItem

interface ConversationFactory {

    fun createNamedItem(
        contactName: String,
        firstMessage: BaseMessage?,
        hasConflictingNames: Boolean,
        checkSharedDevices: Boolean
    ): NamedItem

    /**
     * May return null, unlike createNamedItem.
     */
    fun createItem(
        message: BaseMessage?,
        force: Boolean
    ): NamedItem?
}
