/*
 * Connects exported values to the external-config repository. Construction logs an error and
 * throws IllegalStateException when the repository is not yet available, and publish() registers
 * each value with that repository.
 */
package app.zentevan

import app.exported.ExportedValueRegistry
import com.seldezo.externalconfig.provider.ExternalConfigProvider

/**
 * A coordinating class used to interface with the exported values
 */
class ZentevanBridge {
    private val store: ExportedValueRegistry

    init {
        store = ExternalConfigProvider.getRepository() ?: run {
            Logger.error("(ZENTEVAN) Initialized feature before content provider was available", null)
            throw IllegalStateException("Unable to start external config - ContentProvider unavailable")
        }

        Logger.info("(ZENTEVAN) Initialized exported values")
    }

    fun publish(value: FallbackValue<*>) {
        store.register(value)
    }
}
