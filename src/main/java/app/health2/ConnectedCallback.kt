/*
 * Calls recordEvent on the target monitor for each true value; false values are ignored.
 */
package app.health2

import io.reactivex.rxjava3.functions.Consumer

internal class ConnectedCallback constructor(val target: HeadsetStateMonitor) : Consumer<Any> {
    override fun accept(connected: Any) {
        if (connected as Boolean) {
            target.recordEvent()
        }
    }
}
