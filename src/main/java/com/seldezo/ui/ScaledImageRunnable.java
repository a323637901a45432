/*
 * Chooses a target image size and a byte budget for a profile picture, then asks the UI manager to
 * show picture options through a ProfilePictureHandler built from these values and the stored
 * inputs.
 */
package com.seldezo.ui;

import app.account.Account2;
import app.chat.SessionManager;
import app.contacts.model.ChannelUser;
import app.contacts.model.Contact;
import app.core2.AppState;
import app.ui.AppGlobals;

public final class ScaledImageRunnable implements Runnable {
    @Override
    public final void run() {
        SeldezoActivity activity = this.activity;
        SessionManager session = this.session;
        Contact contact = this.contact;
        AttachmentSource source = this.source;
        String path = this.path;
        ChannelUser options = this.options;
        Account2 account = new Account2();
        // The handler gets a fresh Account2 filled from the session's current user, not the
        // session's own object.
        account.copyFrom(session.getCurrentUser());
        // The small profile applies only when large images are not allowed and the unread count is
        // zero; otherwise 1280 is used.
        boolean small = !session.allowsLargeImages() && session.getUnreadCount() == 0;
        int size = small ? 320 : 1280;
        // Keep 15360 bytes below the configured upload limit
        int maxBytes = Math.min(small ? 102400 : 307200, AppState.getConfig().getMaxUploadBytes() - 15360);
        AppGlobals.getUiManager().showPictureOptions(activity, new ProfilePictureHandler(activity, session, contact, source, size, account, maxBytes, path, options), false);
    }

    public ScaledImageRunnable(SeldezoActivity activity, SessionManager session, Contact contact, AttachmentSource source, String path, ChannelUser options) {
        this.activity = activity;
        this.session = session;
        this.contact = contact;
        this.source = source;
        this.path = path;
        this.options = options;
    }

    public final SeldezoActivity activity;
    public final Contact contact;
    public final String path;
    public final SessionManager session;
    public final AttachmentSource source;
    public final ChannelUser options;
}
