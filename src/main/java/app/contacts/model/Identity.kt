/*
 * A user known by a username, a display name and a non-null name.
 */
package app.contacts.model

interface Identity {
    fun getUsername(): String?
    fun getDisplayName(): String?
    fun getName(): String
}
