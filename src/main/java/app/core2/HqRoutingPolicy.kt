package app.core2

import app.bluetooth.BleConnection
import app.routing.RouteManager

internal class HqRoutingPolicy(
    headset: BleConnection,
    manager: RouteManager) : HeadsetMonitor(headset, manager) {

    // HeadsetMonitor
    override fun onStateChanged(state: BleConnection.State, oldState: BleConnection.State) {
        // Do nothing
    }

    // HeadsetMonitor
    override fun release() {
        // Do nothing
    }

    // HeadsetMonitor
    override fun getMode() = ContentLoadMode.HQ
}
