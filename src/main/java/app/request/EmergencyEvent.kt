/*
 * Event with code 154; contact and channel user are private, and only emergencyId is readable.
 */
package app.request

import app.contacts.model.ChannelUser
import app.contacts.model.Contact
import events.Event

class EmergencyEvent(private val contact: Contact, private val channelUser: ChannelUser, val emergencyId: String) : Event(154)
