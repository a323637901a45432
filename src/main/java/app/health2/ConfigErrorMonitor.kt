/*
 * Recomputes flag bit 0, labelled "misconfigured", from ConfigurationCheck on every getSnapshot
 * call; the constructor only supplies an initial unset value.
 */
package app.health2

import android.content.Context
import app.core.ConfigurationCheck
import app.health.AbstractStateStore
import app.health.FlagEventUpdater
import app.health.HealthAspect

class ConfigErrorMonitor(private val appContext: Context) : AbstractStateStore(FlagEventUpdater(
    1L shl 0, false, "misconfigured")) {

    override fun getSnapshot(): HealthAspect {
        val problem = !ConfigurationCheck.isConfigured(appContext)
        return FlagEventUpdater(1L shl 0, problem, "misconfigured")
    }
}
