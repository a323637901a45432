package contacts

/**
 * An entry of a contact list that names a user; a plain name becomes a record through fromName.
 */
class ContactRecord(val name: String?) {
    companion object {
        @JvmStatic
        fun fromName(name: String?): ContactRecord = ContactRecord(name)
    }
}
