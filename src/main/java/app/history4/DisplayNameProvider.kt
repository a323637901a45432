package app.history4

import app.contacts.model.Contact
import app.history2.BaseItem
import app.history2.MessageHistoryEntry
import app.history3.Message2
import app.ui.ItemNameResolver
import app.ui.NamedItem

/**
 * Provides functions and properties for resolving display names for chat history items.
 *
 * This interface extends [ItemNameResolver] and offers methods to build and create
 * [NamedItem]s for call items, message items, and contact items.
 */
interface DisplayNameProvider : ItemNameResolver {
    /**
     * Builds a list of [NamedItem]s from the given [MessageHistoryEntry].
     *
     * @param item The [MessageHistoryEntry] to build [NamedItem]s from.
     * @return A list of [NamedItem]s.
     */
    fun buildItems(item: MessageHistoryEntry): List<NamedItem?>?

    /**
     * Creates a [NamedItem] for a call item.
     *
     * @param item The [Message2] to create the call item for.
     * @param contact The contact the item pertains to.
     * @return The created [NamedItem].
     */
    fun createCallItem(item: Message2, contact: Contact?): NamedItem

    /**
     * Creates a [NamedItem] for a message item.
     *
     * @param item The [BaseItem] to create the message item for.
     * @return The created [NamedItem].
     */
    fun createMessageItem(item: BaseItem): NamedItem

    /**
     * Creates a [NamedItem] for a contact item.
     *
     * @param item The [BaseItem] to create the contact item for.
     * @return The created [NamedItem].
     */
    fun createContactItem(item: BaseItem): NamedItem

    /** The row header, the sender's name, a call's title and an invitation's users, as the history rows read them. */
    fun getHeader(item: Message2, contact: Contact?): NamedItem = getSecondaryLabel(item, contact)

    fun getSender(item: Message2, contact: Contact?): NamedItem = getPrimaryLabel(item, contact)

    fun getCallTitle(item: Message2): NamedItem = createCallItem(item, null)

    fun getInvitedUsers(item: MessageHistoryEntry): List<NamedItem?>? = buildItems(item)
}
