/*
 * Backs UpdateDependencies with a SessionManager and a SessionState delegate. The request factory
 * and the avatar action are built once from the client. Every other member is a getter re-read on
 * each access, taken from the SessionManager for client data and from the delegate for
 * SessionState members.
 */
package app.profile

import accounts.Account2
import app.analytics.core.AnalyticsSink
import app.chat.SessionManager
import app.chat.AppServices
import app.contacts.model.ContactList
import app.profile2.RequestSender
import app.session.SessionState
import app.ui.EventSink
import presence.ClientAction
import presence.ClientActionHandler

class UpdateDependenciesImpl(
    private val delegate: SessionState,
    private val client: SessionManager
) : UpdateDependencies {
    /**
     * Same reference as client; notifier hands out the SessionManager itself as the EventSink.
     */
    private val clientHandle = client

    override val profileUpdateFactory: ProfileUpdateFactory = ProfileUpdateFactoryImpl(client)
    override val avatarLoader: ClientAction = ClientActionHandler(client)

    /**
     * Reflects whether the client is initialized, not the delegate's isOnline.
     */
    override val isOnline2: Boolean
        get() = client.isInitialized()

    override val smallImageCache: RequestSender
        get() = client.smallImageCache

    override val largeImageCache: RequestSender
        get() = client.largeImageCache

    override val contactList: ContactList
        get() = client.contactList

    override val account: Account2
        get() = client.account

    /**
     * Fetched from AppServices on each read, not from the client.
     */
    override val analytics4: AnalyticsSink
        get() = AppServices.getLogger()

    override val notifier: EventSink
        get() = clientHandle

    /**
     * SessionState members are forwarded unchanged, so their values always follow the delegate.
     */
    override val settings get() = delegate.settings
    override val session get() = delegate.session
    override val channelFactory get() = delegate.channelFactory
    override val commandQueue get() = delegate.commandQueue
    override val isRegistered get() = delegate.isRegistered
    override val displayName get() = delegate.displayName
    override val isOnline get() = delegate.isOnline


    override val isActive: Boolean get() = delegate.isActive
    override val isReady: Boolean get() = delegate.isReady
    override val isChatReady: Boolean get() = delegate.isChatReady
    override val isEnabled: Boolean get() = delegate.isEnabled
    override val isLimited: Boolean get() = delegate.isLimited
    override val isRunning: Boolean get() = delegate.isRunning
}
