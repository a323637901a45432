/*
 * Describes a configured Bluetooth device and decides whether it matches an address or a list of
 * discovered GATT services. Equality and hashing use name, uuid and address ignoring case, plus
 * the button mode and the three flags. Alias, profile and state are left out, so objects that
 * differ only there are equal. Three comparators order Strings and device objects by name, by
 * alias or by shared prefix.
 */
package app.bluetooth

import android.bluetooth.BluetoothGattService
import androidx.annotation.RequiresApi
import app.core.BaseComparator

@RequiresApi(api = 18)
class BluetoothDeviceInfo(
    val name: String,
    val alias: String?,
    val uuid: String,
    val address: String,
    val buttonMode: Int,
    val isPrimary: Boolean,
    val isAutoConnect: Boolean,
    val isEnabled: Boolean,
    val profile: DeviceProvider
) {
    /**
     * Mutable and outside equals and hashCode, so changing it does not move an object within a
     * hash set.
     */
    var state = 0

    override fun equals(other: Any?): Boolean {
        val info = other as? BluetoothDeviceInfo ?: return false
        return name.equals(info.name, true) &&
            uuid.equals(info.uuid, true) &&
            address.equals(info.address, true) &&
            buttonMode == info.buttonMode &&
            isPrimary == info.isPrimary &&
            isAutoConnect == info.isAutoConnect &&
            isEnabled == info.isEnabled
    }

    /**
     * Mirrors equals: the strings are hashed with their case folded, so values that are equal
     * ignoring case get the same hash.
     */
    override fun hashCode(): Int {
        var result = foldedHash(name)
        result = 31 * result + foldedHash(uuid)
        result = 31 * result + foldedHash(address)
        result = 31 * result + buttonMode
        result = 31 * result + isPrimary.hashCode()
        result = 31 * result + isAutoConnect.hashCode()
        result = 31 * result + isEnabled.hashCode()
        return result
    }

    private fun foldedHash(value: String): Int {
        var h = 0
        // Each character goes through uppercase and then lowercase, the same folding that equals
        // with ignoreCase uses. So "Ab" and "aB" both give 31 * 97 + 98 = 3105.
        for (c in value) h = 31 * h + c.uppercaseChar().lowercaseChar().code
        return h
    }

    val isCustomService: Boolean
        get() = uuid.equals("127FACE1-CB21-11E5-93D0-0002A5D5C51B", true)

    fun matchesAddress(address: String?): Boolean {
        // A null or empty argument never matches. The stored address passes through normalizeUuid,
        // while the argument is compared as given, ignoring case.
        return !address.isNullOrEmpty() && normalizeUuid(this.address).equals(address, true)
    }

    fun hasMatchingService(services: List<BluetoothGattService>): Boolean {
        // Normalized once, outside the search. An empty services list gives false.
        val expectedUuid = normalizeUuid(uuid)
        val service = services.firstOrNull { service ->
            // The battery service never counts as a match.
            val uuid = service.uuid.toString()
            !uuid.equals("0000180F-0000-1000-8000-00805F9B34FB", true) &&
                expectedUuid.equals(uuid, true)
        }
        return service != null
    }

    object NameComparator : BaseComparator() {
        override fun compare(o1: Any?, o2: Any?): Int {
            // Anything that is neither a String nor a BluetoothDeviceInfo counts as an empty name.
            // A query string can therefore be compared directly against device objects.
            val name1 = when (o1) {
                is String -> o1
                is BluetoothDeviceInfo -> o1.name
                else -> ""
            }
            val name2 = when (o2) {
                is String -> o2
                is BluetoothDeviceInfo -> o2.name
                else -> ""
            }
            return name1.lowercase().compareTo(name2.lowercase())
        }
    }

    object AliasComparator : BaseComparator() {
        override fun compare(o1: Any?, o2: Any?): Int {
            // The alias is preferred, and the name is used only when the alias is null.
            val name1 = when (o1) {
                is String -> o1
                is BluetoothDeviceInfo -> o1.alias ?: o1.name
                else -> ""
            }
            val name2 = when (o2) {
                is String -> o2
                is BluetoothDeviceInfo -> o2.alias ?: o2.name
                else -> ""
            }
            return name1.lowercase().compareTo(name2.lowercase())
        }
    }

    object PrefixComparator : BaseComparator() {
        override fun compare(o1: Any?, o2: Any?): Int {
            val name1 = when (o1) {
                is String -> o1
                is BluetoothDeviceInfo -> o1.name
                else -> ""
            }
            val name2 = when (o2) {
                is String -> o2
                is BluetoothDeviceInfo -> o2.name
                else -> ""
            }
            // Names are equal when the longer one starts with the shorter one.
            val firstIsLonger = name1.length >= name2.length
            val longer = if (firstIsLonger) name1 else name2
            val shorter = if (firstIsLonger) name2 else name1
            // Example: "Car" and "car kit" compare as 0. "Car" and "Bus" fall through to the
            // lowercase comparison and give a positive value. An empty name is a prefix of every
            // name, so it compares as equal to everything.
            return when (longer.startsWith(shorter, true)) {
                true -> 0
                false -> name1.lowercase().compareTo(name2.lowercase())
            }
        }
    }
}
