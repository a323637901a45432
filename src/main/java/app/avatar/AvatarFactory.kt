/*
 * Creates a StoredItem from a name, optional network and contact type, or null.
 */
package app.avatar

interface AvatarFactory {

    fun create(
        name: String,
        network: String?,
        contactType: Int
    ): StoredItem?
}
