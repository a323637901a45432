/*
 * Wraps a Boolean setting and exposes its negation. Every value read and write is flipped, while
 * name, presence, reset, listeners, lock state and attach pass straight through.
 */
package app.chat

import app.settings2.Action
import app.settings2.SettingEntry
import app.settings2.SettingsStore

class InvertedBooleanEntry(
    private val delegate: SettingEntry<Boolean>,
) : SettingEntry<Boolean> {

    override val name: String
        get() = delegate.name

    override var value: Boolean
        get() = !delegate.value
        set(value) {
            // Setting true stores false in the delegate, so the delegate keeps its own meaning and
            // only this view is inverted.
            delegate.value = !value
        }

    override fun hasValue(): Boolean = delegate.hasValue()

    override fun reset() = delegate.reset()

    override fun release() = delegate.release()

    override fun addListener(action: Action) = delegate.addListener(action)

    override fun removeListener(action: Action) = delegate.removeListener(action)

    override fun attach(settingsStore: SettingsStore) = delegate.attach(settingsStore)

    override fun isLocked(): Boolean = delegate.isLocked()

    override val defaultValue: Boolean
        get() = !delegate.defaultValue

    override val serverValue: Boolean
        get() = !delegate.serverValue

    override val localValue: Boolean
        get() = !delegate.localValue
}
