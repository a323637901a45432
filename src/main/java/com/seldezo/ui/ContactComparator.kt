/*
 * Orders two ChatEntry values by display name and breaks ties with a case-insensitive compare of
 * their names. Any other pair, including nulls or mixed kinds, compares as 0.
 */
package com.seldezo.ui

import app.channel.ChatEntry
import app.contacts.model.Contact
import app.core.BaseComparator
import app.util2.StringUtils

/**
 * A contact name comparator which supports dissimilar objects.
 */
object ContactComparator: BaseComparator() {
    override fun compare(lhs: Any?, rhs: Any?): Int {
        if (lhs is ChatEntry && rhs is ChatEntry) {
            val l = lhs as Contact
            val r = rhs as Contact
            val lName = ContactTileBinder.getDisplayName(l, null)
            val rName = ContactTileBinder.getDisplayName(r, null)
            val result = StringUtils.compareText(lName, rName)
            return if (result != 0) result else StringUtils.compareIgnoreCase(
                lhs.name, rhs.name
            )
        }
        return 0
    }
}
