/*
 * Logs a channel-subscribed event once both the contact and the outcome of its profile request are
 * known. onContact stores the contact, and the profile callbacks store the settings (or nothing on
 * error) and set profileLoaded. Whichever of the two arrives second triggers report, and later
 * callbacks report again. All three callbacks lock this instance, so the shared fields are read
 * and written together.
 */
package analytics

import app.analytics.core.AnalyticsSink
import app.channel.Channel2
import app.contacts.model.Contact
import app.contacts.model.ContactCallback
import app.profile2.ChannelSettings
import app.profile2.ImageHost
import app.profile2.Peer

class ContactChangeListener(
    private val source: ContactEvent.Source,
    private val analytics: AnalyticsSink,
) : ContactCallback, ImageHost {
    private var contact: Channel2? = null
    private var profile: ChannelSettings? = null
    private var profileLoaded = false
    private val enabled = true

    override fun isActive(): Boolean = enabled

    override fun onContact(updatedContact: Contact) {
        synchronized(this) {
            // A contact that isn't a Channel2 clears the stored one, so no report follows until a
            // Channel2 arrives.
            contact = updatedContact as? Channel2
            if (contact != null && profileLoaded) {
                report(contact as Channel2, profile)
            }
        }
    }

    override fun onProfileError(request: Any?, id: String?, code: Int) {
        synchronized(this) {
            profileLoaded = true
            if (contact != null) {
                report(contact as Channel2, profile)
            }
        }
    }

    override fun onProfileUpdated(request: Any?, id: String?, code: Int, profileUpdate: Peer) {
        synchronized(this) {
            profile = profileUpdate as? ChannelSettings
            profileLoaded = true
            if (contact != null) {
                report(contact as Channel2, profile)
            }
        }
    }

    private fun report(contact: Channel2, profile: ChannelSettings?) {
        analytics.logEvent(ContactEvent.builder.createChannelSubscribed(contact, source, profile))
    }
}
