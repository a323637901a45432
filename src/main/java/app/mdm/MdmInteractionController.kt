/*
 * Backs UserInteractionController with app-wide state. The restriction flag and reason live in
 * AppState config under the mdmMessageRestriction keys, while connection, disconnection, alerts
 * and status updates go through the injected SessionManager. Every getter re-reads its source on
 * each access, so nothing is cached here.
 */
package app.mdm

import app.core2.AppState
import app.chat.SessionManager
import app.core.Scheduler
import app.core2.ImageUtils
import app.core2.TimerManager
import app.language.TextFormatter
import app.ui.Player

class MdmInteractionController(
    private val client: SessionManager
) : UserInteractionController {

    override val interactionsStore: TextFormatter
        get() = AppState.getLanguageManager()

    /**
     * Connected means the client's account is a work account.
     */
    override val isConnected: Boolean
        get() = client.isSignedIn2

    override val backgroundRunner: Scheduler
        get() = TimerManager.getInstance().snapshot

    override var isRestricted: Boolean
        get() = AppState.getConfig().getBoolean("mdmMessageRestrictionActive")
        set(value) {
            AppState.getConfig().putBoolean("mdmMessageRestrictionActive", value)
        }

    override val defaultReason: String
        get() {
            return AppState.getLanguageManager().lookupString(
                "toast_default_touch_disable_reason"
            )
        }

    override fun disconnect() {
        this.client.groupManager.disconnect()
    }

    override val alerter: Player
        get() {
            return this.client.alerter
        }

    override val restrictionReason: String
        get() {
            // A stored reason that emptyToNull turns into null is replaced by the localized
            // defaultReason, so this getter returns text rather than null.
            return ImageUtils.emptyToNull(
                AppState.getConfig().getString("mdmMessageRestrictionReason")
            ) ?: defaultReason
        }

    override fun updateRestrictionReason(reason: String?) {
        AppState.getConfig().putString(
            "mdmMessageRestrictionReason",
            reason
        )
    }

    override fun notifyStatusChanged() {
        // Status and enabled are read now, on the calling thread, and the posted task sends those
        // captured values rather than re-reading the account later.
        val user = this.client.account
        val status = user.getStatus()
        val enabled = user.isEnabled()
        this.client.postTask {
            SessionManager.updateStatus(this.client, status, enabled, true)
        }
    }
}
