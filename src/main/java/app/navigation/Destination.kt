/*
 * Defines the closed set of navigation targets, each carrying a mutable context from the base
 * class. Talk and CallHistory compare by their constructor fields only, not by context; any two
 * History instances are equal, while Home uses identity equality.
 */
package app.navigation

import android.content.Context

sealed class Destination {

    var context: Context? = null

    class Home : Destination()

    class History protected constructor() : Destination() {

        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }
            return other is History
        }

        override fun hashCode(): Int {
            throw NullPointerException()
        }

        override fun toString(): String {
            return "History(contactId=null)"
        }
    }

    data class Talk(val contactId: String) : Destination()

    data class CallHistory(
            val channelName: String?,
            val callerName: String?,
            val callerDisplayName: String?,
            val callId: Long) : Destination()
}
