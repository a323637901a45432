package app.buttons

import app.bluetooth.BleConnection
import com.seldezo.pttbuttons.ConnectionStateBase

/**
 * @param chatManager connection whose events drive the connection state.
 * @param channelName if set, only events for this address are handled.
 */
class ChannelButton(
    private val chatManager: BleConnection?,
    private val channelName: String? = null,
    private val addressBlackList: List<String> = emptyList()
) : ConnectionStateBase(), BleConnection.ConnectionListener {
    /**
     * Connected only while the connection exists and is busy and, if a channel is set,
     * writeValue(channelName) returns true. Every read calls writeValue again.
     */
    override val isConnected: Boolean
        get() {
            val chatManager = chatManager
            if (chatManager != null && chatManager.isBusy) {
                val channelName = channelName
                if (channelName == null || chatManager.writeValue(channelName)) {
                    return true
                }
            }
            return false
        }

    override fun onConnect() {
        super.onConnect()
        chatManager?.addListener(this)
    }

    override fun onDisconnect() {
        super.onDisconnect()
        chatManager?.removeListener(this)
    }

    override fun onConnected(value: Boolean, address: String?) {
        // Like the other callbacks, this filter checks both the channel name and the
        // blacklist.
        if (isBlocked(address)) return
        connectionState.onNext(value)
    }

    override fun onDisconnected(value: Boolean, address: String?) {
        if(isBlocked(address)) return
        connectionState.onNext(value)
    }

    override fun onStateChanged(address: String?, state: BleConnection.State, oldState: BleConnection.State) {
        if(isBlocked(address)) return
        when (state) {
            // Only CONNECTED publishes true; every other state publishes false.
            BleConnection.State.CONNECTED -> connectionState.onNext(true)
            else -> connectionState.onNext(false)
        }
    }

    override fun onError() {}
    override fun onEnabledChanged(enabled: Boolean) {}

    /**
     * && binds tighter than ||. Blocked when a channel is set and the address differs, or when a
     * non-null address is blacklisted.
     */
    private fun isBlocked(address: String?) =
        channelName != null && channelName != address || address!=null && addressBlackList.contains(address)
}
