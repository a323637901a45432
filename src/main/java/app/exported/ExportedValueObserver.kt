/*
 * Applies each non-null stored row delivered by LiveData to one registered FallbackValue. It uses
 * the registry's shared cache of last-seen strings to skip unchanged values and to decide when a
 * change ends the process.
 */
package app.exported

import androidx.lifecycle.Observer
import app.zentevan.FallbackValue
import app.zentevan.Logger
import kotlin.system.exitProcess

class ExportedValueObserver(
    private val registry: ExportedValueRegistry,
    private val value: FallbackValue<Any?>
) : Observer<StoredExportedValue?> {

    override fun onChanged(it: StoredExportedValue?) {
        if (it == null) return

        if (!registry.cache.containsKey(value.key) || registry.cache[value.key] != it.externalValueAsString) {
            // A value that was already seen and requires a restart terminates the process when it changes.
            if (it.shouldRestartAppOnChange && registry.cache.containsKey(it.key)) {
                Logger.instance.info("(ZENTEVAN) Got updated external value for ${it.key} which requires app restart")
                exitProcess(0)
            }

            registry.cache[it.key] = it.externalValueAsString
            // valueType is an ordinal into ExportedValueType, as written by fromRegistration.
            value.setValue(ValueTypeParser.parse(ExportedValueType.values()[it.valueType], it.externalValueAsString))
        }
    }
}
