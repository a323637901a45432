package app.ui

import app.core.BaseComparator
import app.core.IntCompare
import java.util.Locale

/**
 * Leaves every field at its default: empty host, port 0, timeout 0, disabled, no description.
 */
class ProxyEndpoint private constructor() {
    /**
     * Empty when nothing was parsed; format and hasHost treat empty as no endpoint.
     */
    var host: String = ""
        private set
    /**
     * 0 means no port; parsing, setPort and the constructors store only 1 to 65535.
     */
    var port: Int = 0
        private set
    var timeout: Int = 0
        private set
    /**
     * Exposed to Java as isEnabled().
     */
    @get:JvmName("isEnabled")
    var enabled: Boolean = false
        private set
    var description: String? = null
        private set

    /**
     * Copies all five fields; a null source leaves the defaults.
     */
    constructor(other: ProxyEndpoint?) : this() {
        if (other != null) {
            this.host = other.host
            this.port = other.port
            this.timeout = other.timeout
            this.enabled = other.enabled
            this.description = other.description
        }
    }

    /**
     * Copies the source first, then overrides its enabled flag and description.
     */
    constructor(source: ProxyEndpoint?, enabled: Boolean, description: String?) : this(source) {
        this.enabled = enabled
        this.description = description
    }

    constructor(endpoint: String?) : this(endpoint, false)

    /**
     * Sets enabled and description after parsing, because parseEndpoint clears them.
     */
    constructor(endpoint: String?, enabled: Boolean, description: String?) : this(endpoint, false) {
        this.enabled = enabled
        this.description = description
    }

    /**
     * When hostOnly is true, everything after any "TCP "/"UDP " prefix and "://" becomes the host,
     * with no port or timeout split off.
     */
    constructor(endpoint: String?, hostOnly: Boolean) : this() {
        parseEndpoint(endpoint, hostOnly)
    }

    /**
     * The explicit port replaces any parsed one; an out-of-range value leaves 0.
     */
    constructor(endpoint: String?, port: Int) : this() {
        parseEndpoint(endpoint, hostOnly = false)
        setPort(port)
    }

    fun setPort(newPort: Int) {
        // Example: 65536 or -1 stores 0, and 443 stores 443.
        port = if (newPort > 0 && newPort < 65536) newPort else 0
    }

    /**
     * An empty host gives "". A port of 0 drops ":port", and the timeout is appended even when 0.
     * Example: host "h", port 8080, timeout 30 gives "h:8080" with hostOnly and "h:8080 30"
     * without.
     */
    fun format(hostOnly: Boolean): String {
        var result = ""
        val currentHost = host
        if (currentHost.isNotEmpty()) {
            result = if (port > 0) "$currentHost:$port" else currentHost
            if (!hostOnly) {
                result += " $timeout"
            }
        }
        return result
    }

    fun isSameEndpoint(endpoint: ProxyEndpoint): Boolean {
        return hostPortComparator.compare(this, endpoint) == 0
    }

    /**
     * Ignores the port; compares hosts case-insensitively.
     */
    fun hasSameHost(endpoint: ProxyEndpoint): Boolean {
        return host.equals(endpoint.host, ignoreCase = true)
    }

    fun isUsable(): Boolean {
        return hasHost() && hasValidPort() && host != "0.0.0.0" && host != "::"
    }

    fun hasHost(): Boolean {
        return host.isNotEmpty()
    }

    fun hasValidPort(): Boolean {
        return port > 0 && port < 65536
    }

    fun resetTimeout() {
        // Sets the timeout to 30 regardless of the previous value.
        timeout = 30
    }

    override fun equals(other: Any?): Boolean {
        return other is ProxyEndpoint && isSameEndpoint(other)
    }

    override fun hashCode(): Int {
        // Lowercases with Locale.ROOT, as equals does through the comparator, so equal endpoints
        // hash the same.
        return 31 * host.lowercase(Locale.ROOT).hashCode() + port
    }

    override fun toString(): String {
        return format(true)
    }

    private fun parseEndpoint(endpoint: String?, hostOnly: Boolean): Boolean {
        var timeoutStart: Int
        var portStart: Int
        var portEnd: Int
        var hostStart: Int

        // Resets every field first, so a failed or partial parse never keeps earlier values,
        // including enabled and description.
        host = ""
        port = 0
        timeout = 0
        enabled = false
        description = null

        if (endpoint == null || endpoint.isEmpty()) {
            return false
        }

        hostStart = endpoint.length
        timeoutStart = hostStart
        portEnd = hostStart

        // Skips a leading "TCP " or "UDP " (four characters), then any scheme up to "://".
        if (endpoint.startsWith("TCP ") || endpoint.startsWith("UDP ")) {
            hostStart = 4  // Start after "TCP " or "UDP "
        } else {
            hostStart = 0
        }

        val protocolEndIndex = endpoint.indexOf("://", hostStart)
        if (protocolEndIndex >= 0) {
            hostStart = protocolEndIndex + 3  // Start after "://"
        }

        if (!hostOnly) {
            portStart = endpoint.indexOf(":", hostStart)
            portEnd = endpoint.length
            // Searches for the space only after the colon or the host start, so a space before the
            // colon is not taken as the timeout separator.
            timeoutStart = endpoint.indexOf(" ", maxOf(portStart, hostStart))
            if (timeoutStart >= 0) {
                // A timeout that is not a number is caught and gives 0. Example: "h:80 x" gives
                // port 80 and timeout 0.
                try {
                    portEnd = timeoutStart
                    val timeoutString = endpoint.substring(timeoutStart + 1)
                    timeout = if (timeoutString.isNotEmpty()) timeoutString.toInt() else 0
                } catch (_: Exception) {
                    timeout = 0
                }
            }
            // A colon at index 0 is not taken as a port separator. A port that is not a number or
            // is out of range gives 0. The host then ends at the colon.
            if (portStart > 0) {
                val portString = endpoint.substring(portStart + 1, portEnd)
                port = portString.toIntOrNull() ?: 0
                if (port < 0 || port > 65535) {
                    port = 0
                }
                portEnd = portStart
            }
        } else {
            portEnd = endpoint.length
        }

        // Trace for "TCP example.com:8080 30": hostStart 4, colon 15, space 20. The timeout is
        // "30", the port is substring(16, 20) = 8080, and the host is substring(4, 15) =
        // "example.com".
        host = endpoint.substring(hostStart, portEnd)
        return true
    }

    companion object {
        @JvmStatic
        val hostPortComparator: BaseComparator by lazy {
            object : BaseComparator() {
                override fun compare(one: Any?, two: Any?): Int {
                    var host1 = ""
                    var port1 = 0
                    var host2 = ""
                    var port2 = 0

                    if (one != null && one is ProxyEndpoint) {
                        host1 = peekHost(one)
                        port1 = peekPort(one)
                    }
                    if (two != null && two is ProxyEndpoint) {
                        host2 = peekHost(two)
                        port2 = peekPort(two)
                    }

                    host1 = host1.lowercase(Locale.ROOT)
                    host2 = host2.lowercase(Locale.ROOT)

                    val hostComparison = host1.compareTo(host2)
                    if (hostComparison != 0) {
                        return hostComparison
                    }

                    return IntCompare.compareInts(port1, port2)
                }
            }
        }

        @JvmStatic
        val timeoutComparator: BaseComparator by lazy {
            object : BaseComparator() {
                override fun compare(one: Any?, two: Any?): Int {
                    return IntCompare.compareInts(
                        if (one is ProxyEndpoint) peekTimeout(one) else 0,
                        if (two is ProxyEndpoint) peekTimeout(two) else 0
                    )
                }
            }
        }

        @JvmStatic
        fun sameEndpoints(list1: MutableList<ProxyEndpoint>?, list2: MutableList<ProxyEndpoint>?): Boolean {
            val list1Size: Int
            if (list1 != null) {
                list1Size = list1.size
            } else {
                list1Size = 0
            }
            val list2Size: Int = list2?.size ?: 0

            if (list1Size == list2Size) {
                if (list1Size > 0) {
                    var largerI = 0
                    while (true) {
                        if (largerI >= list1!!.size) {
                            break
                        }
                        val endpoint1 = list1[largerI]
                        var foundEndpoint = false
                        if (list2 != null) {
                            var smallerI = 0
                            while (true) {
                                if (smallerI < list2.size) {
                                    if (hostPortComparator.compare(list2[smallerI], endpoint1) == 0) {
                                        foundEndpoint = true
                                        break
                                    }
                                    smallerI++
                                } else {
                                    break
                                }
                            }
                        }
                        if (!foundEndpoint) {
                            return false
                        }
                        val endpoint2 = list2!![largerI]
                        if (list1.none { hostPortComparator.compare(it, endpoint2) == 0 }) {
                            return false
                        }
                        largerI++
                    }
                }
                return true
            }
            return false
        }

        /**
         * Read the private-set properties for the companion comparators.
         */
        private fun peekHost(endpoint: ProxyEndpoint): String = endpoint.host
        private fun peekPort(endpoint: ProxyEndpoint): Int = endpoint.port
        private fun peekTimeout(endpoint: ProxyEndpoint): Int = endpoint.timeout
    }
}
