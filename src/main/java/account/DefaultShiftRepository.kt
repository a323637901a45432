package account

import analytics.AuthEvent
import app.channel.ChatEntry
import app.core2.AppState
import app.settings2.SettingEntry

/**
 * The app's shift repository: a ShiftManager on the app's messaging context (AppState's contacts
 * store), made on first use, and made again for a new messaging context, a new application's
 * client (several applications share one test host process).
 */
object DefaultShiftRepository : ShiftRepository {
    private var context: Any? = null
    private var manager: ShiftManager? = null

    private val current: ShiftRepository
        @Synchronized get() {
            val store = AppState.getContactsStore()
            val made = manager
            if (made != null && store === context) return made
            context = store
            return ShiftManager(DelegatingComponent(store)).also { manager = it }
        }

    override val state: AccountComponent get() = current.state
    override val timestamp: Long get() = current.timestamp
    override val elapsedTime: Long get() = current.elapsedTime
    override fun isActive() = current.isActive()
    override fun isReady() = current.isReady()
    override fun isNameKnown(name: CharSequence) = current.isNameKnown(name)
    override fun observeAlerts(): SettingEntry<Boolean> = current.observeAlerts()
    override fun observeEnabled(): SettingEntry<Boolean> = current.observeEnabled()
    override fun prepare() = current.prepare()
    override fun registerContact(contact: ChatEntry, lastKnownDisplayName: String) = current.registerContact(contact, lastKnownDisplayName)
    override fun reset() = current.reset()
    override fun startShift(onResult: (ShiftRepository.ShiftResult) -> Unit) = current.startShift(onResult)
    override fun stop() = current.stop()
    override fun trackEvent(analyticsMethod: AuthEvent.TriggerSource, onResult: ((ShiftRepository.ShiftResult) -> Unit)?) =
        current.trackEvent(analyticsMethod, onResult)
    override fun pause() = current.pause()
    override fun queryState(onResult: (ShiftRepository.ShiftResult) -> Unit) = current.queryState(onResult)
    override fun applyShift(shift: AccountData, onResult: (ShiftRepository.ShiftResult) -> Unit) = current.applyShift(shift, onResult)
}
