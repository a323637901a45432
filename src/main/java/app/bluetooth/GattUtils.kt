/*
 * Provides GATT lookup helpers and a shared address comparator. Service and characteristic lookups
 * first expand short UUIDs to the 128-bit Bluetooth base form with normalizeUuid. They then try
 * the string as given, lowercased and uppercased, and return null on any parse or lookup error.
 * addressComparator builds one comparator on first access and reuses it, ordering Strings and
 * BluetoothDevices by case-insensitive address.
 */
@file:TargetApi(18)
@file:JvmName("GattUtils")

package app.bluetooth

import android.annotation.TargetApi
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.os.Build
import android.os.ParcelUuid
import app.core.BaseComparator
import java.util.Locale
import java.util.UUID

const val DEFAULT_STATE: Int = 0

@Suppress("unused")
private val baseUuid: ParcelUuid = ParcelUuid.fromString("00000000-0000-1000-8000-00805F9B34FB")

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
fun BluetoothGatt.findService(uuidString: String?): BluetoothGattService? {
    try {
        // A null uuidString stays null through normalizeUuid, so UUID.fromString throws, and the
        // catch below turns that into null, as it does for any malformed string.
        return getService(UUID.fromString(normalizeUuid(uuidString))) ?:
            getService(UUID.fromString(normalizeUuid(uuidString?.lowercase(Locale.getDefault())))) ?:
            getService(UUID.fromString(normalizeUuid(uuidString?.uppercase(Locale.getDefault()))))
    } catch (_: Throwable) {
        return null
    }
}

// Expands a short Bluetooth UUID (e.g. "0x180D") to the full 128-bit form based on the Bluetooth base UUID.
fun normalizeUuid(uuid: String?): String? {
    if (uuid == null) {
        return null
    }
    // Anything over 10 characters is taken as already complete; "0x0000180D" is exactly 10
    // characters, so it is still stripped to "0000180D" and gets the base suffix.
    if (uuid.length > 10) {
        return uuid
    }
    // Short forms are left-padded to 8 hex digits, for example "2A37" becomes
    // "00002A37-0000-1000-8000-00805F9B34FB".
    return (if (uuid.contains("0x")) uuid.substring(2) else uuid)
        .padStart(8, padChar = '0') + "-0000-1000-8000-00805F9B34FB"
}

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
fun BluetoothGattService.findCharacteristic(uuidString: String?): BluetoothGattCharacteristic? {
    try {
        // Uses the same three-attempt, null-on-error pattern as findService, but on the
        // characteristics of this service.
        return getCharacteristic(UUID.fromString(normalizeUuid(uuidString))) ?:
            getCharacteristic(UUID.fromString(normalizeUuid(uuidString?.lowercase(Locale.getDefault())))) ?:
            getCharacteristic(UUID.fromString(normalizeUuid(uuidString?.uppercase(Locale.getDefault()))))
    } catch (_: Throwable) {
        return null
    }
}

/**
 * Stays null until addressComparator is first read, then holds the instance that every later read
 * returns.
 */
private var cachedComparator: BaseComparator? = null

@Suppress("USELESS_CAST")
val addressComparator: BaseComparator
    get() {
        var result = cachedComparator
        if (result != null) {
            return result
        }
        result = object : BaseComparator() {
            override fun compare(left: Any?, right: Any?): Int {
                // Nulls, objects of other types and devices without an address all map to "",
                // which sorts before any real address.
                val l = if (left == null) ""
                else if (left is String) left
                else if (left is BluetoothDevice) left.address ?: ""
                else ""
                val r = if (right == null) ""
                else if (right is String) right
                else if (right is BluetoothDevice) right.address ?: ""
                else ""
                // Both sides are lowercased with Locale.ROOT, so "AA:BB" and "aa:bb" compare as
                // equal whatever the device locale is.
                return l.lowercase(Locale.ROOT).compareTo(r.lowercase(Locale.ROOT))
            }
        }
        cachedComparator = result
        return result
    }
