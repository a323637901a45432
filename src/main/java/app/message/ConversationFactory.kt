package app.message

import app.ui.NamedItem

interface ConversationFactory {

    fun createForContact(
        contactName: String,
        firstMessage: BaseMessage?,
        hasConflictingNames: Boolean,
        checkSharedDevices: Boolean
    ): NamedItem

    /**
     * May return null, unlike createForContact.
     */
    fun createFromMessage(
        message: BaseMessage?,
        force: Boolean
    ): NamedItem?
}
