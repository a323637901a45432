package contacts

/**
 * An entry of a channel's user list (the users ChannelUsersRequest reads); a plain name becomes
 * one through fromName.
 */
typealias ContactRecord = app.contacts.model.ChannelUser
