/*
 * Declares the contract for a configured button binding: talk mode, origin, labels, lock and
 * enabled flags, JSON export and account lookup.
 */
package app.buttons

import org.json.JSONException
import org.json.JSONObject

interface ButtonBinding {
	val id: String?
	fun getMode(): TalkMode
	fun setMode(mode: TalkMode)
	val isEnabled: Boolean
	fun isDefault(): Boolean
	val type: ButtonOrigin
	val name: String?
	val label: String?
	val isLocked: Boolean
	@Throws(JSONException::class)
	fun toJson(): JSONObject
	fun matchesBinding(other: ButtonBinding?): Boolean
	fun resolveAccount(index: Int, accountId: String): String?
}
