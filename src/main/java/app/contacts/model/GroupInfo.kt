/*
 * A group's profile with description, avatar, nick, creation time, owner, parent and id, plus
 * conversion to and from JSON.
 */
package app.contacts.model

import org.json.JSONObject

interface GroupInfo {
    val description: String?
    val avatar: String?
    val nick: String?
    val created: Long
    val ownerName: String?
    val parent: GroupInfo
    val id: String?

    fun toJson(): JSONObject?

    fun fromJson(json: JSONObject?)
}
