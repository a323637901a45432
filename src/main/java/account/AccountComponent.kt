/*
 * Extends MessagingContext with account-level services: account store and preferences, main and
 * background Schedulers, status and profile handlers, integrations, text formatter and auth
 * controller. businessAccount and client2 are nullable, so an implementation may return null for
 * either.
 */
package account

import account.session.AuthController
import accounts.AccountPreferences
import accounts.AccountStore
import app.chat.ChannelListener
import app.controls.ChannelController
import app.core.Scheduler
import app.language.TextFormatter
import app.messaging.MessagingContext
import app.profile.ProfileUpdateHandler
import integrations.Integrations
import presence.StatusChangeListener

interface AccountComponent : MessagingContext {
    val accounts: AccountStore
    val accountsEnv: AccountPreferences
    val backgroundRunner: Scheduler
    val businessAccount: ChannelController?
    val client2: ChannelListener?
    val contactStore: StatusChangeListener
    val integrations: Integrations
    val mainRunner: Scheduler
    val metrics: TextFormatter
    val preferences2: AuthController
    val stateStore: ProfileUpdateHandler
}
