/*
 * Reports whether admin mode is on as an analytics property: "1" or "0" when the user has admin
 * access, otherwise the key maps to null.
 */
package analytics

import app.analytics.core.EventPropertiesProvider

class AdminProperties(private val hasAdminAccess: Boolean, private val adminEnabled: Boolean) :
    EventPropertiesProvider {
    override val properties: Map<String, *>
        get() {
            if (hasAdminAccess) {
                return mapOf("admin" to (if (adminEnabled) 1 else 0).toString())
            }
            return mapOf("admin" to null)
        }
}
