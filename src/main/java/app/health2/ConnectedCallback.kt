package app.health2

import app.rx.Consumer2

internal class ConnectedCallback constructor(val target: HeadsetStateMonitor) : Consumer2<Any> {
    override fun accept(connected: Any) {
        // Only a true value records an event; false is ignored.
        if (connected as Boolean) {
            target.recordEvent()
        }
    }
}
