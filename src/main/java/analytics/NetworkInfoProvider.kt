/*
 * Supplies one "network" event property, recomputed from the settings' normalizedIdentity each
 * time properties is read.
 */
package analytics

import app.analytics.core.EventPropertiesProvider
import app.analytics.core.normalizedIdentity
import app.ui.AccountSettings

class NetworkInfoProvider(private val customization: AccountSettings): EventPropertiesProvider {
    override val properties: Map<String, String?>
        get() = mapOf("network" to customization.normalizedIdentity())
}
