/*
 * Exposes name, nickname and alias through Identity as name, username and display name
 * respectively.
 */
package app.channel

import app.contacts.model.Identity

class ContactDetails(
    private val name: String,
    private val nickname: String?,
    private val alias: String?
) : Identity {
    override fun getUsername(): String? = nickname

    override fun getName(): String = name

    override fun getDisplayName(): String? = alias
}
