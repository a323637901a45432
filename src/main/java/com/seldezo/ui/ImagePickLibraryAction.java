/*
 * One object serving two roles for an activity: run opens the gallery on an ImagePickActivity, and
 * get returns MainActivity's current contact as a ChatEntry. Each method casts the activity, so
 * only the role matching its real type works.
 */
package com.seldezo.ui;

import app.channel.ChatEntry;
import app.chat.ContactProvider;

public final class ImagePickLibraryAction implements ImagePickActivity.ItemAction, ContactProvider {
    public final SeldezoActivityBase activity;

    public ImagePickLibraryAction(SeldezoActivityBase activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        ImagePickActivity.browseGallery((ImagePickActivity) activity);
    }

    @Override
    public final ChatEntry get() {
        return (ChatEntry) MainActivity.getCurrentContact((MainActivity) activity);
    }
}
