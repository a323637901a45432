/*
 * Orders Strings and DeviceInfo objects by their address text, so a raw address can be compared
 * with a device. Any other type counts as an empty address, and the comparison is case-sensitive
 * String.compareTo.
 */
package app.core2

import app.core.BaseComparator

class AddressComparator internal constructor() : BaseComparator() {
    override fun compare(object1: Any, object2: Any): Int {
        var network1 = ""
        var network2 = ""

        if (object1 is String) {
            network1 = object1
        } else if (object1 is DeviceInfo) {
            network1 = object1.getAddress()
        }

        if (object2 is String) {
            network2 = object2
        } else if (object2 is DeviceInfo) {
            network2 = object2.getAddress()
        }

        return network1.compareTo(network2)
    }
}
