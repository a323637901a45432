/*
 * A count with an optional text key, shown as a contact's badge; merge and combine add several
 * badges into one.
 */
package app.contacts.model

data class ContactBadge(val count: Int, val textKey: String?) {
    companion object {
        @JvmField
        val EMPTY: ContactBadge = ContactBadge(0, null)

        /**
         * Folds left to right with merge: (2, null), (3, "a"), (1, "b") give (6, "a").
         */
        @JvmStatic
        fun combine(badges: List<ContactBadge>): ContactBadge {
            return when {
                badges.isEmpty() -> EMPTY
                badges.size == 1 -> badges[0]
                else -> {
                    var result = badges[0]
                    for (i in 1 until badges.size) {
                        result = result.merge(badges[i])
                    }
                    result
                }
            }
        }
    }

    fun merge(other: ContactBadge?): ContactBadge {
        val o = other ?: return this
        // Counts add, and the receiver's text key wins unless it is null.
        return ContactBadge(count + o.count, textKey ?: o.textKey)
    }
}
