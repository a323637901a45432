/*
 * A singleton event listener that rebuilds the history retention job when one of codes 1, 41, 21,
 * 22 or 23 arrives. Under a lock it stops the current job, releases the retention setting and,
 * when a client exists, reads a fresh setting and starts a new HistoryRetentionPolicy. The new job
 * is then handed to the registered listener, if any.
 */
package app.support

import accounts.AccountStore
import app.core2.AppState
import app.core2.TimerManager
import events.Event
import app.history2.HistoryRetentionPolicy
import app.settings2.SettingEntry
import com.seldezo.ui.EventListener

object BackgroundTaskController : EventListener {
    var backgroundJob: HistoryRetentionPolicy? = null
        private set
    var powerLock: SettingEntry<Int>? = null
        private set
    private var listener: ((HistoryRetentionPolicy?) -> Unit)? = null

    fun purgeWithCallback(runnable: Runnable?): Boolean {
        val period = powerLock?.value?.toInt()
        // For example, a setting of -1 purges with arguments 0 and false and returns the job's
        // result. Any other value, a null setting or a missing job returns false without purging.
        return if (period == -1) backgroundJob?.purgeHistory(0, false, runnable) == true else false
    }

    override fun showItem(event: Event) {
        val code = event.code
        if (code != 1 && code != 41 && code != 21 && code != 22 && code != 23) {
            return
        }
        // The lock keeps each teardown together with its rebuild when events arrive on several
        // threads.
        synchronized(this) {
            backgroundJob?.cancelEnforcement()
            backgroundJob?.stopWatching()
            powerLock?.release()
            // With no client, nothing is rebuilt: powerLock stays null and backgroundJob keeps the
            // stopped job.
            powerLock = null

            val appState = AppState.getClient()
            if (appState != null) {
                // The client's user state is the account store.
                powerLock = (appState.getUserState() as AccountStore).getRetentionSetting()
                val powerManager = TimerManager.getInstance()
                val job = HistoryRetentionPolicy(
                    powerManager.snapshot,
                    powerManager,
                    powerLock!!
                ) { appState.getMessageView() }
                job.scheduleEnforcement()
                backgroundJob = job
                listener?.invoke(job)
            }
        }
    }

    fun setListener(listener: ((HistoryRetentionPolicy?) -> Unit)?) {
        this.listener = listener
    }

    /**
     * This override and the ones below are declared public and only call the EventListener
     * implementation.
     */
    public override fun setLoading(flag: Boolean) {
        super.setLoading(flag)
    }

    public override fun reload() {
        super.reload()
    }

    public override fun showContent() {
        super.showContent()
    }

    public override fun dismiss() {
        super.dismiss()
    }

    public override fun close2() {
        super.close2()
    }

    public override fun showMessage(text: String) {
        super.showMessage(text)
    }
}
