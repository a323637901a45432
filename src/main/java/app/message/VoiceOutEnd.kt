/*
 * Holds a contact, a duration and a reason code; toString shows the reason through
 * StringHelper.getCallEndReasonName, not as a number.
 */
package app.message

import app.contacts.model.Contact
import app.util.StringHelper

data class VoiceOutEnd(
    val contact: Contact,
    val duration: Long,
    val reason: Int
) {

    override fun toString(): String {
        return "VoiceOutEnd(contact=$contact, duration=$duration," +
                " reason=${StringHelper.getCallEndReasonName(reason)})"
    }
}
