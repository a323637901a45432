/*
 * Supplies the user_id event property, hashed from the username, an optional settings key and the
 * app proxy.
 */
package analytics

import app.analytics.core.EventPropertiesProvider
import app.analytics.core.hashedUserId
import app.chat.AppServices
import app.ui.AccountSettings

class UserIdProperties(
    private val username: String,
    private val cryptoKey: AccountSettings?
) : EventPropertiesProvider {

    override val properties: Map<String, String>
        get() {
            // Recomputed on every read of properties; nothing is cached.
            val userId = hashedUserId(username, cryptoKey, AppServices.getProxy())
            return mapOf("user_id" to userId)
        }
}
