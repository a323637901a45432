package app.chat

/**
 * Whether the PTT button links are up: the hardware PTT link and the on-demand one, each of which
 * may be suspended. Haptics.updateState reads it through Log2.getPttState.
 */
class PttLinkState {
    @Volatile
    private var pttConnected = false
    @Volatile
    private var pttSuspended = false
    @Volatile
    private var demandPttConnected = false
    @Volatile
    private var demandPttSuspended = false

    fun isPttConnected(): Boolean = pttConnected

    fun isPttSuspended(): Boolean = pttSuspended

    fun isDemandPttConnected(): Boolean = demandPttConnected

    fun isDemandPttSuspended(): Boolean = demandPttSuspended
}
