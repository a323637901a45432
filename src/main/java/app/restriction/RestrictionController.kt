/*
 * A readable and settable restriction status, plus two command runners that return a Boolean.
 */
package app.restriction

import org.json.JSONObject

interface RestrictionController {
    val status:RestrictionStatus
    fun setStatus(status:RestrictionStatus)
    fun runCommandWithReason(command:String, reason:String?):Boolean
    fun runCommand(command:String, json:JSONObject?):Boolean
}
