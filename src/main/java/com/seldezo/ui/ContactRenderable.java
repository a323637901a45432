/*
 * Backs one widget slot. It keeps the contact the slot is pinned to and a tile renderer, resolves
 * that contact against the running client, and renders its image at a requested size. The renderer
 * is registered with this object as its listener, so contact updates come back through
 * onContactUpdate and go to the owning WidgetManager. The manager is held weakly, so a slot never
 * keeps it alive.
 */
package com.seldezo.ui;

import java.lang.ref.WeakReference;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.avatar.ContactUpdateListener;
import app.channel.ChatEntry;
import app.chat.SessionManager;
import app.contacts.model.Contact;
import app.core2.AppState;
import app.icons.FileNode;
import app.profile2.ReferencedResource;

public final class ContactRenderable implements ContactUpdateListener {
    public int state = 4;

    private Contact contact;
    private TileIcons renderer;
    private final WeakReference<WidgetManager> listener;

    public int index;
    public boolean selected = false;
    public boolean visible = false;

    public ContactRenderable(int index, @NonNull WidgetManager listener) {
        this.index = index;
        this.listener = new WeakReference<>(listener);
    }

    @Nullable
    public final Contact getSource() {
        SessionManager client = AppState.getClient();
        if (client == null)
            return null;
        ChatEntry user = client.getConversation().find(this.contact);
        if (user != null)
            return user;
        // When the pinned contact is not found in the current conversation, the lazy contact
        // store's channel contact is used instead.
        return AppState.getLazyContacts().getChannel().getContact();
    }

    /**
     * The contact the widget was set to, as stored; null for a widget that follows the selection.
     */
    @Nullable
    public final Contact getPinnedContact() {
        return contact;
    }

    public final Contact getContact() {
        SessionManager client = AppState.getClient();
        // Without a client, the stored contact is returned as is. With a client, the
        // conversation's match is returned, and that match may be null.
        return client != null ? client.getConversation().find(contact) : contact;
    }

    public final ReferencedResource createRenderable(int size) {
        if (AppState.getClient() == null)
            return null;
        TileIcons renderer = this.renderer;
        if (renderer == null)
            this.renderer = new TileIcons();
        else if (size != renderer.getSize()) {
            renderer.release();
        }
        this.renderer.register(this, size);
        if (this.renderer == null)
            return null;
        Contact source = getSource();
        if (source == null)
            return null;
        return this.renderer.render(source, false, true, 0.0f, 0.0f);
    }


    /**
     * Also clears the pinned contact, so later lookups start from null.
     */
    public final void releaseRenderer() {
        TileIcons fVar = this.renderer;
        if (fVar != null) {
            fVar.release();
            this.renderer = null;
        }
        this.contact = null;
    }

    public final void refreshContact() {
        SessionManager client = AppState.getClient();
        if (client == null)
            return;
        Contact user = client.getContactList().find(this.contact);
        // A contact that is no longer in the contact list unpins the slot. Without a client, the
        // pinned contact is kept.
        this.contact = user != null ? user : null;
    }

    @Override
    public final void onContactUpdate(@NonNull FileNode fnode, @NonNull Contact user) {
        WidgetManager listener = this.listener.get();
        // If the manager has been collected, the update is dropped.
        if (listener != null)
            listener.updateWidget(SeldezoBaseApplication.getInstance(), this);
    }

    public final void setContact(Contact contact) {
        this.contact = contact;
    }
}
