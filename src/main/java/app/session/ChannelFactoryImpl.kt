/*
 * Each createChannel call builds a new SessionConfig from the AccountStore (possibly null) and
 * Customizations fixed at construction, plus the requested sign-in type.
 */
package app.session

import account.session.SessionConfig
import account.session.SignInType
import accounts.AccountStore
import app.ui.Customizations

class ChannelFactoryImpl(private val client: AccountStore?, private val settings: Customizations) : ChannelFactory {
    override fun createChannel(type: SignInType): SessionConfig {
        return SessionConfig(client, settings, type)
    }
}
