/*
 * The least any contact entry gives: its contact, a timestamp and a JSON form.
 */
package app.contacts.model

import org.json.JSONObject

interface ContactBase {
    fun getContact(): Contact?
    fun getTimestamp(): Long
    fun toJson(): JSONObject
}
