package app.chat;

import androidx.annotation.NonNull;

import app.channel.ChatEntry;

/**
 * A tunnel a contact opened to this client for its live messages (message_setup); TunnelManager
 * drops it after 45 s without activity.
 */
public final class IncomingTunnel extends ContactTunnelBase {
    public IncomingTunnel(@NonNull ChatEntry contact, int tunnelId) {
        super(contact);
        this.tunnelId = tunnelId;
    }

    @NonNull
    @Override
    public ChatEntry getContact() {
        return contact;
    }

    @Override
    public void setContact(@NonNull ChatEntry contact) {
        this.contact = contact;
    }

    @Override
    public String toString() {
        return "tunnel in [" + tunnelId + "] from " + contact;
    }
}
