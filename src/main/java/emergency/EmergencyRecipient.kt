/*
 * Holds one recipient of an emergency, pairing a contact and a channel user with an emergency id
 * plus a mutable note and timestamp.
 */
package emergency

import app.contacts.model.ChannelUser
import app.contacts.model.Contact

class EmergencyRecipient
constructor(
        val contact: Contact,
        val channelUser: ChannelUser,
        val emergencyId: String,
        var note: String?,
        var timestamp: Long?
) : Comparable<EmergencyRecipient> {
    // Orders only by emergencyId, so two recipients can compare as 0 while equals, which checks
    // all five fields, returns false.
    override fun compareTo(other: EmergencyRecipient) = emergencyId.compareTo(other.emergencyId)
    // Combines the five fields with the multiply-by-31 scheme, counting a null note or timestamp
    // as 0, which keeps it consistent with equals.
    override fun hashCode(): Int {
        var hashCode = contact.hashCode()
        hashCode = ((hashCode * 31) + channelUser.hashCode())
        hashCode = ((hashCode * 31) + emergencyId.hashCode())
        hashCode = ((hashCode * 31) + (note?.hashCode() ?: 0))
        hashCode = ((hashCode * 31) + (timestamp?.hashCode() ?: 0))
        return hashCode
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is EmergencyRecipient) return false

        if (contact != other.contact) return false

        if (channelUser != other.channelUser) return false

        if (emergencyId != other.emergencyId) return false

        if (note != other.note) return false

        if (timestamp != other.timestamp) return false

        return true
    }

    // Looser than equals: it ignores note and timestamp and compares contacts with sameAs instead
    // of equality.
    fun matches(other: EmergencyRecipient) =
            contact.sameAs(other.contact) &&
                    channelUser == other.channelUser &&
                    emergencyId == other.emergencyId
    override fun toString(): String = "$contact : $channelUser $emergencyId"

}
