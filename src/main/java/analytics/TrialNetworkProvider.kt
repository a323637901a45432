/*
 * Reports "trial_network" as "1" or "0", but only when trials are enabled.
 */
package analytics

import app.analytics.core.EventPropertiesProvider

class TrialNetworkProvider(private val trialNetwork: Boolean,
                           private val trialEnabled: Boolean): EventPropertiesProvider {
    override val properties: Map<String, String?>
        get() = when {
            // Otherwise the key is still present, mapped to null.
            trialEnabled -> mapOf("trial_network" to "${if (trialNetwork) {1} else {0}}")
            else -> mapOf("trial_network" to null)
        }
}
