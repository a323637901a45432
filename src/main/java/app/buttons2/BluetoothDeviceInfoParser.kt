package app.buttons2

import app.bluetooth.BluetoothDeviceInfo
import app.bluetooth.DeviceProvider
import org.json.JSONObject

/**
 * Reads one entry of a "bluetoothle" list under assets/ble. The profile name picks the mapper
 * that turns the button's reports into events; an unknown profile gives no entry.
 */
object BluetoothDeviceInfoParser {
    @JvmStatic
    fun parse(json: JSONObject?): BluetoothDeviceInfo? {
        if (json == null) {
            return null
        }
        val profile: DeviceProvider = when (json.optString("profile")) {
            "ble" -> BluetoothLeButtonMapper()
            "replay" -> BluetoothLeReplayButtonMapper()
            else -> return null
        }
        return BluetoothDeviceInfo(
            json.getString("name"),
            json.optString("alias").ifEmpty { null },
            json.getString("uuid"),
            json.optString("address"),
            json.optInt("buttonMode"),
            json.optBoolean("isPrimary"),
            json.optBoolean("isAutoConnect"),
            json.optBoolean("isEnabled"),
            profile
        )
    }
}
