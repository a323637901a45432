/*
 * What an add-on can read from its host (settings, context, schedulers, account, preferences and
 * current user), plus subscribe and dispose for its event subscription.
 */
package app.addon

import accounts.Account2
import accounts.AccountPreferences
import android.content.Context
import app.core.Scheduler
import app.language.TextFormatter
import app.settings2.AppSettings
import app.ui.EventSink

interface AddOnHostApi {
    fun subscribe(events: AddOnEvents)
    fun dispose()

    val settings: AppSettings
    val isReady: Boolean
    val context: Context
    val platform: TextFormatter?
    val backgroundRunner: Scheduler
    val account: EventSink?
    val store: AccountPreferences
    val currentUser: Account2?
}
