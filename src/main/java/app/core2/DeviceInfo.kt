/*
 * Mutable record of one device, keyed by its fixed address. It also holds a name, paired and
 * active flags, and a numeric state, which SppConnection writes while it connects.
 */
package app.core2

class DeviceInfo(private val address: String) {
    private var paired = false
    private var active = false

    private var name: String? = null
    private var state: Int = 0

    override fun toString(): String {
        // Prints just the address when the name is null or empty; otherwise the address, a space,
        // then the name.
        return "$address${if (ImageUtils.isEmpty(this.name)) "" else " ${this.name}"}"
    }

    fun getAddress(): String {
        return address
    }

    fun isPaired(): Boolean {
        return paired
    }

    fun getName(): String? {
        return name
    }

    fun isActive(): Boolean {
        return active
    }

    fun getState(): Int {
        return state
    }

    fun matchesAddress(value: String?): Boolean {
        // A null argument is matched as the empty string.
        return address == if (value == null) "" else value
    }

    fun setPaired(value: Boolean) {
        paired = value
    }

    fun setName(value: String?) {
        name = value
    }

    fun setActive(value: Boolean) {
        active = value
    }

    fun setState(value: Int) {
        state = value
    }
}
