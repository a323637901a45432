package app.core2

import app.settings2.Action
import app.settings2.SettingEntry
import app.settings2.SettingsStore
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The device's connected state as a read-only setting entry (NetworkState.observeConnected). The
 * value is read afresh; listeners run when NetworkState.update finds the state changed.
 */
class ConnectedFlag(private val network: NetworkState) : SettingEntry<Boolean> {
    private val listeners = CopyOnWriteArrayList<Action>()

    override val name: String
        get() = "connected"

    override var value: Boolean
        get() {
            network.update()
            return network.isConnected
        }
        set(_) {}

    override val defaultValue: Boolean
        get() = false

    override val serverValue: Boolean
        get() = value

    override val localValue: Boolean
        get() = value

    override fun reset() = Unit

    override fun hasValue(): Boolean = true

    override fun isLocked(): Boolean = true

    override fun addListener(action: Action) {
        listeners.add(action)
    }

    override fun removeListener(action: Action) {
        listeners.remove(action)
    }

    override fun release() {
        listeners.clear()
        network.removeConnectedFlag(this)
    }

    override fun attach(settingsStore: SettingsStore) = Unit

    fun notifyChanged() {
        for (action in listeners) {
            action.run()
        }
    }
}
