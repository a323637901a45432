/*
 * Listens to all application events and acts on profile updates of flagged chat users while
 * sharedDeviceAccountsEntry() is true: if the old profile had a hash and the new one has none, the
 * old hash is registered with the shift repository.
 */
package account

import app.channel.ChatUser
import app.profile.ProfileUpdateEvent
import app.profile2.UserProfile
import app.settings2.AppSettings
import scope.ApplicationScope
import events.Event
import io.reactivex.rxjava3.disposables.Disposable

class MessageMonitor(private val shifts: ShiftRepository, private val config: AppSettings) {
    private var subscription: Disposable? = null

    fun start() {
        // Disposing first means calling start twice leaves only one live subscription.
        this.subscription?.let { it.dispose() }
        this.subscription = ApplicationScope.subscribeAll { event: Event ->
            if (event is ProfileUpdateEvent) {
                handleMessage(event)
            }
        }
    }

    fun stop() {
        this.subscription?.let { it.dispose() }
    }

    private fun handleMessage(event: ProfileUpdateEvent) {
        if (event.contact is ChatUser && event.profile is UserProfile && event.result is UserProfile) {
            val contact = event.contact
            if (contact.isFlagged() && this.config.sharedDeviceAccountsEntry().value) {
                val profile = event.profile
                var hash = profile.hash ?: ""
                if (hash.length > 0) {
                    val result = event.result
                    // Example: old hash "a1" with a null or empty new hash registers "a1"; a
                    // non-empty new hash registers nothing.
                    if (result.hash.isNullOrEmpty()) {
                        this.shifts.registerContact(event.contact, hash)
                    }
                }
            }
        }
    }
}
