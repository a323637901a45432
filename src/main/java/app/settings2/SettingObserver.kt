/*
 * An Action that, when run, reads the entry's current value and passes a non-null value through
 * the optional mutation set by withMutation. It then logs a SettingChangedEvent to the sink. A
 * null value is logged as "<Not set>", and withMutation returns the observer itself so calls can
 * be chained.
 */
package app.settings2

import app.analytics.core.PropertySink

class SettingObserver<T>(
    private val sink: PropertySink?,
    private val entry: SettingEntry<T>
) : Action {
    private var mutation: ((T) -> String)? = null

    override fun run() {
        val value = entry.value?.let {
            mutation?.invoke(it as T) ?: it
        } ?: "<Not set>"
        sink?.logEvent(SettingChangedEvent(entry.name, value))
    }

    fun withMutation(mutation: (T) -> String): SettingObserver<T> {
        this.mutation = mutation
        return this
    }
}
