/*
 * Reports whether the app may show notifications as a masked push_permission property, reading
 * NotificationManagerCompat.areNotificationsEnabled on each access and mapping it to "granted" or
 * "not granted".
 */
package analytics

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import app.analytics.core.EventPropertiesProvider
import app.analytics.core.MaskedValue

class PushPermissionProperties(private val context: Context) : EventPropertiesProvider {
    override val properties: Map<String, *>
        get() {
            val pushPermission = if (NotificationManagerCompat.from(context)
                    .areNotificationsEnabled()
            ) "granted" else "not granted"
            return mapOf("push_permission" to MaskedValue(pushPermission))
        }
}
