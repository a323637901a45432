/*
 * A contact that is a channel, with its channel type and access level.
 */
package app.contacts.model

interface ChannelContact : Contact {
    val channelType: ChannelType
    val accessLevel: Int
}
