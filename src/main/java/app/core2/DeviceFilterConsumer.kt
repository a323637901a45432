/*
 * Each constructor field is typed Any?, and deviceFilterType decides which real types accept casts
 * them to. An unexpected type throws ClassCastException.
 */
package app.core2

import android.bluetooth.BluetoothDevice
import app.bluetooth.BluetoothDeviceWrapper
import app.buttons.ConnectionState
import app.buttons.TalkMode
import app.buttons2.AptTalkButton
import app.buttons2.BluSkyeButton
import app.buttons2.BluetoothButton
import app.health2.HeadsetStateMonitor
import app.util2.Callback

/**
 * Consumer whose work is picked by [deviceFilterType]: `0` offers a button for a found Bluetooth
 * device to [onButtonCreated]; any other value passes the consumed value on to [HeadsetStateMonitor].
 */
class DeviceFilterConsumer(
    @JvmField val sppButtonManager: Any?,
    @JvmField val onButtonCreated: Any?,
    @JvmField val deviceFilterType: Int
) : Callback<Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun accept(consumable: Any?) {
        if (deviceFilterType == 0) {
            val manager = sppButtonManager as SppButtonManager
            val onCreated = onButtonCreated as (Any) -> Boolean
            val device = BluetoothDeviceWrapper(consumable as BluetoothDevice)
            val address = device.address
            val name = device.name ?: ""
            // A device with an empty address or an empty name is skipped without offering a
            // button.
            if (!ImageUtils.isEmpty(address) && !ImageUtils.isEmpty(name)) {
                // The name decides the button type, checked in order. An "APTT" prefix wins first,
                // so "APTT-1" becomes an AptTalkButton even if that name is also listed in
                // BluSkyeButton.deviceNames. Every type starts in HOLD_TO_TALK mode.
                val accepted = onCreated.invoke(
                    if (name.startsWith("APTT")) AptTalkButton(
                        address,
                        name,
                        TalkMode.HOLD_TO_TALK,
                        true
                    )
                    else if (name in BluSkyeButton.deviceNames) BluSkyeButton(
                        address,
                        name,
                        TalkMode.HOLD_TO_TALK,
                        true
                    )
                    else BluetoothButton(address, name, TalkMode.HOLD_TO_TALK, true)
                )
                if (accepted) {
                    // The manager records the address only when the creator function returned
                    // true.
                    manager.setDeviceName(address)
                }
            }
        } else {
            // In this branch the first field must be the monitor and the second the
            // ConnectionState, and the consumed value must be a Boolean.
            HeadsetStateMonitor.onStateResult(
                sppButtonManager as HeadsetStateMonitor,
                onButtonCreated as ConnectionState,
                consumable as Boolean
            )
        }
    }

}
