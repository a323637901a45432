/*
 * HeadsetMonitor that always reports ContentLoadMode.ONDEMAND; it ignores headset state changes
 * and has nothing to release, so it keeps no state of its own.
 */
package app.core2

import app.bluetooth.BleConnection

internal class OnDemandRoutingPolicy(
    headset: BleConnection,
    manager: AudioRouteController) : HeadsetMonitor(headset, manager) {

    // HeadsetMonitor
    override fun onStateChanged(state: BleConnection.State, oldState: BleConnection.State) {
        // Do nothing
    }

    // HeadsetMonitor
    override fun release() {
        // Do nothing
    }

    // HeadsetMonitor
    override val mode get() = ContentLoadMode.ONDEMAND
}
