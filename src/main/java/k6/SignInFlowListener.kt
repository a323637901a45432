package k6

import app.analytics.core.AnalyticsEvent
import app.analytics.core.EventListener
import app.analytics.core.hashedUserId
import app.chat.AppServices
import app.ui.AccountRepository
import app.ui.AppGlobals

/**
 * Adds the signed-in account's hashed "user_id" to events that have none.
 */
class SignInFlowListener(private val accounts: AccountRepository) : EventListener {
    override fun onEvent(event: AnalyticsEvent) {
        if (event.hasProperty("user_id")) return
        val account = accounts.getCurrentAccount() ?: return
        event.withProperty("user_id", hashedUserId(account.getDisplayName() ?: return, AppGlobals.activeConfig, AppServices.getProxy()))
    }
}
