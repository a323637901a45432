/*
 * Event with code 153 that carries a nullable contact, emergency id and channel user, plus a
 * primary flag.
 */
package app.request

import app.contacts.model.ChannelUser
import app.contacts.model.Contact
import events.Event

class EmergencyStartEvent(val contact: Contact?, val emergencyId: String?, val channelUser: ChannelUser?, val primary: Boolean) : Event(153)
