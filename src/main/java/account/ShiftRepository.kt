package account

import analytics.AuthEvent
import app.channel.ChatEntry
import app.settings2.SettingEntry

/**
 * Work shifts on a shared device: who is on shift, since when, and the start and end of a shift.
 * Results of a start or end are reported through a callback as [ShiftResult]s.
 */
interface ShiftRepository {
    val state: AccountComponent

    /** Device time of the shift start, -1 before the first shift. */
    val timestamp: Long

    /** Device time of the shift end, -1 before the first end. */
    val elapsedTime: Long

    fun isActive(): Boolean

    /** True while a shift runs: shifts are enabled and the last start is newer than the last end. */
    fun isReady(): Boolean

    fun isNameKnown(name: CharSequence): Boolean

    fun observeAlerts(): SettingEntry<Boolean>

    fun observeEnabled(): SettingEntry<Boolean>

    fun prepare()

    fun registerContact(contact: ChatEntry, lastKnownDisplayName: String)

    fun reset()

    fun startShift(onResult: (ShiftResult) -> Unit): ShiftResult?

    fun stop()

    /** Ends the running shift; [analyticsMethod] tells analytics what ended it. */
    fun trackEvent(analyticsMethod: AuthEvent.TriggerSource, onResult: ((ShiftResult) -> Unit)?)

    fun pause()

    fun queryState(onResult: (ShiftResult) -> Unit)

    /** Starts a shift under the given name and photo. */
    fun applyShift(shift: AccountData, onResult: (ShiftResult) -> Unit)

    sealed class ShiftResult {
        object IdleResult : ShiftResult()
        object StartedResult : ShiftResult()
        object StoppedResult : ShiftResult()
        data class ErrorResult(val code: Int) : ShiftResult()
        data class ReconnectNeededResult(val delaySeconds: Int) : ShiftResult()
    }
}
