package app.analytics.core

import accounts.Account2
import app.ui.AccountSettings

/**
 * The analytics projects beside the general sink, each with its event flag, instance name and
 * project key (placeholders: the real keys are not part of the source).
 */
enum class ProductType(val flags: Int, val apiKey: String, val hash: String) {
    /** Accounts on a network. */
    SELDEZO_WORK_CONSOLE(4, "work_console", "work-console-project-key") {
        override fun matchesAccount(account: Account2?, customization: AccountSettings?, userProperties: Map<String, String?>): Boolean =
            account != null && normalizedIdentity(customization) != null
    },

    /** Accounts with a team plan. */
    SELDEZO_TEAM(16, "team", "team-project-key") {
        override fun matchesAccount(account: Account2?, customization: AccountSettings?, userProperties: Map<String, String?>): Boolean =
            account != null && !userProperties["team"].isNullOrEmpty()
    },

    /** Reached only through events that carry its flag. */
    DISPATCH(64, "dispatch", "dispatch-project-key") {
        override fun matchesAccount(account: Account2?, customization: AccountSettings?, userProperties: Map<String, String?>): Boolean = false
    };

    abstract fun matchesAccount(account: Account2?, customization: AccountSettings?, userProperties: Map<String, String?>): Boolean

    fun matchesEvent(event: AnalyticsEvent?): Boolean = event != null && event.hasFlag(flags)
}
