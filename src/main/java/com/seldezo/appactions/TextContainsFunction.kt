/*
 * Filters contacts by checking whether each one's formatted display name contains the query,
 * case-sensitively.
 */
package com.seldezo.appactions

import app.ui.AppGlobals
import app.contacts.model.Contact
import kotlin.jvm.internal.Lambda

internal class TextContainsFunction(private val query: String) : Lambda<Boolean>(1), (Contact) -> Boolean {
    override fun invoke(contact: Contact): Boolean {
        // A null name becomes empty, so it matches only an empty query.
        val name = AppGlobals.displayNames.formatContactName(contact, null, false) ?: ""
        return name.contains(query)
    }
}
