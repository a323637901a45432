package app.zentevan

/**
 * The exported-values bridge, once initialize() has started it.
 */
object ZentevanHolder {
    /**
     * The currently active ZentevanBridge, if any
     */
    private var instance: ZentevanBridge? = null

    /**
     * Returns false, skipping action, when no bridge is active.
     */
    @JvmStatic
    internal fun runIfActive(action: (bridge: ZentevanBridge) -> Unit): Boolean {
        val bridge = instance
            ?: return false

        action(bridge)
        return true
    }

    /**
     * Attempts to start feature tracking, and returns the started bridge or null if it failed
     */
    @JvmStatic
    internal fun initialize(): ZentevanBridge? {
        var bridge: ZentevanBridge? = null
        try {
            bridge = ZentevanBridge()
        } catch (e: IllegalStateException) {}

        // A failed start keeps any earlier active bridge as instance.
        if (bridge != null) {
            instance = bridge
        }

        return bridge
    }
}
