package app.history4

import contacts.ContactList
import app.contacts.model.Contact
import app.history2.BaseItem
import app.language.TextFormatter
import app.settings2.ConfigAccess

/**
 * Context for a given [BaseItem] in chat history.
 *
 * Provides access to various properties and services relevant to the item, along with a
 * calculated property determining if the item is "recently called".
 */
interface ItemContext {
    /** The history item. */
    val item: BaseItem

    /** The history item's corresponding [Contact]. */
    val contact: Contact

    /** The application's [DisplayNameProvider]. */
    val displayNames: DisplayNameProvider

    /** The application's [ConfigAccess]. */
    val config: ConfigAccess

    /** The application's [ContactList]. */
    val contactList: ContactList

    /** The application's [TextFormatter]. */
    val locale: TextFormatter

    /** Convenience calculated property determining recently "called" for the given [BaseItem]. */
    val isRecentlyCalled: Boolean
}
