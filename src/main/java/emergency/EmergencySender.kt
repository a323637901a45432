/*
 * Sends a start or end emergency command for one contact and channel, and reports success or
 * failure through the callback given to start. If the contact is not ready, start waits for a
 * contact change or a 5-second scheduled timeout before sending. Each send is scheduled with an
 * ActionRunnable that calls onSendResult, which finishes on success or retries, up to three sends
 * in all. Every state change, including those from the observer and the companion functions,
 * happens under lock.
 */
package emergency

import app.chat.EmergencyMessage
import app.chat.SessionManager
import app.contacts.model.Contact
import app.contacts.model.ContactObserver
import app.core2.AppState
import app.ui.AppGlobals

class EmergencySender
constructor(
    private val client: SessionManager,
    private val start: Boolean,
    private val contact: Contact,
    private val channel: String
) {
    private val lock = Any()
    // Counts sends. sendCommand gives up once the count exceeds 3, and stop sets it to 4 so no
    // later send goes out.
    private var attempts = 0
    // A value of -1 means no timeout is pending, and onLocationTimeout does nothing while it is
    // -1.
    private var locationRequestId: Long = -1
    private var callback: ((Boolean) -> Unit)? = null
    private var pendingCommand: EmergencyMessage? = null
    // Volatile because isObserving reads it without taking the lock.
    @Volatile private var observing = false
    private var observer: ContactObserver? = null

    fun stop() =
        synchronized(lock) {
            cancelLocationRequest()
            pendingCommand?.cancel()
            attempts = 4
            finish(true)
        }

    override fun toString() = "${if (start) "start" else "end"} emergency"

    fun start(callback: (Boolean) -> Unit) =
        synchronized(lock) {
            this.callback = callback
            if (contact.isReady()) {
                sendCommand()
            } else {
                // Waits up to 5 seconds for the contact before giving up
                locationRequestId = AppState.getPowerManagerFactory().get().scheduleDelayed(
                    5000,
                    0,
                    ResetTickListener(this),
                    "emergency channel locations diaper"
                )
                observing = true
                contact.addObserver(
                    object : ContactObserver {
                        override fun onContactChanged(updatedContact: Contact) {
                            synchronized(lock) {
                                // Only the first change after start sends a command; later
                                // changes, and changes after finish, return here.
                                if (!observing) return
                                observing = false
                                sendCommand()
                            }
                        }

                        override fun isObserving(): Boolean = observing
                    }.also { observer = it }
                )
            }
        }

    private fun finish(success: Boolean) {
        cancelLocationRequest()
        observing = false
        observer?.let { contact.removeObserver(it) }
        observer = null

        // The callback is nulled after use, so a later finish, for example after stop, reports
        // nothing more.
        callback?.invoke(success)
        callback = null
    }

    private fun sendCommand() {
        // Example: the first send sets attempts to 1. After failures at 1, 2 and 3, the fourth
        // call makes it 4 and finishes with false.
        attempts++
        if (attempts > 3) {
            finish(false)
            return
        }

        pendingCommand =
            EmergencyMessage(client, contact, channel, start).apply {
                schedule(
                    null,
                    ActionRunnable(this, this@EmergencySender, 0)
                )
            }
    }

    private fun cancelLocationRequest() {
        if (locationRequestId < 0L) return

        AppState.getPowerManagerFactory().get().isComplete(locationRequestId)
        locationRequestId = -1
    }

    companion object {
        fun onSendResult(message: EmergencyMessage, sender: EmergencySender) {
            if (message.isSent()) {
                AppGlobals.logSink.warn("(EMERGENCY) Sent $sender command")
                synchronized(sender.lock) { sender.finish(true) }
            } else {
                AppGlobals.logSink.info("(EMERGENCY) Failed to send $sender command")
                synchronized(sender.lock) { sender.sendCommand() }
            }
        }

        @JvmStatic
        fun onLocationTimeout(sender: EmergencySender) =
            synchronized(sender.lock) {
                if (sender.locationRequestId >= 0L) {
                    sender.locationRequestId = -1

                    val contact = sender.contact
                    if (!contact.isReady()) {
                        sender.finish(false)
                    } else {
                        sender.sendCommand()
                    }
                }
            }
    }
}
