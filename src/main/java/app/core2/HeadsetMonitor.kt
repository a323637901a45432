package app.core2

import app.bluetooth.BleConnection
import java.lang.ref.WeakReference

/**
 * Base class for handling the state of a headset
 */
abstract class HeadsetMonitor(private val headset: BleConnection, manager: AudioRouteController) {

    /**
     * Held weakly so that this monitor does not keep the manager alive.
     */
    private val manager = WeakReference(manager)
    abstract val mode: ContentLoadMode

    abstract fun release()
    abstract fun onStateChanged(previous: BleConnection.State, current: BleConnection.State)
}
