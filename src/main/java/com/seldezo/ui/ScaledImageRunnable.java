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
        SessionManager contact = this.contact;
        Contact listener = this.listener;
        AttachmentSource session = this.session;
        String path = this.path;
        ChannelUser options = this.options;
        Account2 account = new Account2();
        account.copyFrom(contact.getCurrentUser());
        // Small images are used only when large images aren't allowed and the unread count is
        // zero.
        boolean small = !contact.allowsLargeImages() && contact.getUnreadCount() == 0;
        // Size is 320 when small, 1280 otherwise.
        int size = small ? 320 : 1280;
        // Keep 15360 bytes below the configured upload limit
        int maxBytes = Math.min(small ? 102400 : 307200, AppState.getConfig().getMaxUploadBytes() - 15360);
        // The picker result goes to a handler that gets the size, byte cap, account copy and the
        // original arguments.
        AppGlobals.getUiManager().showPictureOptions(activity, new ProfilePictureHandler(activity, contact, listener, session, size, account, maxBytes, path, options), false);
    }

    public ScaledImageRunnable(SeldezoActivity seldezoActivity, SessionManager sessionManagerVar, Contact contactVar, AttachmentSource attachmentSource, String str, ChannelUser channelUser) {
        this.activity = seldezoActivity;
        this.contact = sessionManagerVar;
        this.listener = contactVar;
        this.session = attachmentSource;
        this.path = str;
        this.options = channelUser;
    }

    public final SeldezoActivity activity;
    public final Contact listener;
    public final String path;
    public final SessionManager contact;
    public final AttachmentSource session;
    public final ChannelUser options;
}
