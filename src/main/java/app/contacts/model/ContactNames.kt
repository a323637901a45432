/*
 * Case-insensitive comparison of plain names and of contacts' names, with null treated as an empty
 * name.
 */
package app.contacts.model

import java.util.Locale

object ContactNames {
    /**
     * Both names are lowercased with Locale.ROOT, so results do not vary with the device locale;
     * compareNames("Bob", "alice") is positive and compareNames(null, "") is 0.
     */
    @JvmStatic
    fun compareNames(name1: String?, name2: String?): Int {
        val a = (name1 ?: "").lowercase(Locale.ROOT)
        val b = (name2 ?: "").lowercase(Locale.ROOT)
        return a.compareTo(b)
    }

    @JvmStatic
    fun namesEqual(name1: String?, name2: String?): Boolean {
        val a = (name1 ?: "").lowercase(Locale.ROOT)
        val b = (name2 ?: "").lowercase(Locale.ROOT)
        return a.compareTo(b) == 0
    }

    /**
     * A null contact and a null name both count as empty, so nameMatches(null, null) is true.
     */
    @JvmStatic
    fun nameMatches(contact: Contact?, name: String?): Boolean {
        val a = (contact?.getName() ?: "").lowercase(Locale.ROOT)
        val b = (name ?: "").lowercase(Locale.ROOT)
        return a.compareTo(b) == 0
    }

    @JvmStatic
    fun sameName(contact1: Contact?, contact2: Contact?): Boolean {
        val a = (contact1?.getName() ?: "").lowercase(Locale.ROOT)
        val b = (contact2?.getName() ?: "").lowercase(Locale.ROOT)
        return a.compareTo(b) == 0
    }
}
