/*
 * Extends SessionState with the services ProfileUpdateController reaches during an update: the
 * request factory, the image caches for both picture sizes, and the sinks it reports results to;
 * isOnline2 gates the contact notification.
 */
package app.profile

import accounts.Account2
import app.analytics.core.AnalyticsSink
import app.contacts.model.ContactList
import app.profile2.RequestSender
import app.session.SessionState
import app.ui.EventSink
import presence.ClientAction

interface UpdateDependencies : SessionState {
    val profileUpdateFactory: ProfileUpdateFactory
    val isOnline2: Boolean
    val smallImageCache: RequestSender
    val largeImageCache: RequestSender
    val contactList: ContactList
    val account: Account2
    val analytics4: AnalyticsSink
    val notifier: EventSink
    val avatarLoader: ClientAction
}
