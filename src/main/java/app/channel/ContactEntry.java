/*
 * Presents a channel member as a linked chat item; copyFrom fills it from a ChannelUser, and
 * getOwner returns a new ContactEntry holding the same field values.
 */
package app.channel;

import androidx.annotation.NonNull;
import app.contacts.model.ChannelUser;

public final class ContactEntry extends LinkedChatItem {
    @Override
    @NonNull
    public final ContactEntry getOwner() {
        ContactEntry contactEntry = new ContactEntry();
        contactEntry.setName(getName());
        contactEntry.fullName = this.fullName;
        contactEntry.roles = this.roles;
        contactEntry.unreadCount = this.unreadCount;
        contactEntry.crossLink = this.crossLink;
        contactEntry.className = this.className;
        return contactEntry;
    }

    public final void copyFrom(ChannelUser channelUser) {
        setName(channelUser.getName());
        this.fullName = channelUser.getNick();
        this.roles = channelUser.getRoleBits();
        // Fields are mapped across differing names: the user's status goes into unreadCount, the
        // profile into crossLink and the title into className.
        this.unreadCount = channelUser.getStatus();
        this.crossLink = channelUser.getProfile();
        this.className = channelUser.getTitle();
    }
}
