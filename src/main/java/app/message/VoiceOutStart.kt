/*
 * Holds an optional contact, a ready-to-send time in milliseconds and an optional history entry.
 */
package app.message

import app.contacts.model.Contact
import app.history3.Message2

data class VoiceOutStart(
    val contact: Contact?,
    val readyToSendTimeMs: Long,
    val historyItem: Message2?
)
