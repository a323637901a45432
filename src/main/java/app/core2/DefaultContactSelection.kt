package app.core2

import app.chat.SessionManager
import app.settings2.Action
import app.settings2.ConfigAccess
import app.settings2.SettingEntry
import app.settings2.SettingsStore
import app.ui.ScreenId
import app.ui.SyncController
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The signed-in account's default contact, as DefaultContactUpdater reads it: a setting whose
 * value is the id kept in the account preferences (empty when none), and the timer that selects
 * that contact again after the reselect delay (reselectDefaultContact, in ms).
 */
class DefaultContactSelection(private val client: SessionManager, private val config: ConfigAccess) :
    SettingEntry<String>, SyncController.ProgressListener {

    private val listeners = CopyOnWriteArrayList<Action>()
    private var timerId = 0L

    override val name: String
        get() = "defaultContact"

    override var value: String
        get() = AppState.getChannelInfo()?.getSelectedId() ?: ""
        set(value) {
            AppState.getChannelInfo()?.setToken(value.ifEmpty { null })
            for (listener in listeners) {
                listener.run()
            }
        }

    override val defaultValue: String
        get() = ""

    override val serverValue: String
        get() = value

    override val localValue: String
        get() = value

    override fun reset() {
        value = ""
    }

    override fun hasValue(): Boolean = value.isNotEmpty()

    override fun isLocked(): Boolean = false

    override fun addListener(action: Action) {
        listeners.addIfAbsent(action)
    }

    override fun removeListener(action: Action) {
        listeners.remove(action)
    }

    override fun release() {
        listeners.clear()
    }

    override fun attach(settingsStore: SettingsStore) {
    }

    fun startTimer() {
        stopTimer()
        timerId = TimerManager.getInstance().scheduleDelayed(config.reselectDefaultContactEntry().value.toLong(), 0L, this, "reselect default contact")
    }

    fun stopTimer() {
        if (timerId != 0L) {
            TimerManager.getInstance().isComplete(timerId)
            timerId = 0L
        }
    }

    /**
     * The delay is over: the default contact, if it is still in the list, is selected on the UI
     * thread.
     */
    override fun onProgress(generation: Long) {
        timerId = 0L
        val contact = client.getContactList().getContactById(value) ?: return
        AppState.getUiRunner().post { client.selectContact(contact, null, null, ScreenId.None) }
    }

    override fun onComplete(generation: Long) {
    }
}
