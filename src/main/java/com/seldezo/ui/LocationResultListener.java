/*
 * Forwards contact updates to the location activity together with the chat entry captured at
 * construction, so the refresh targets that entry.
 */
package com.seldezo.ui;

import app.avatar.ContactUpdateListener;
import app.channel.ChatEntry;
import app.contacts.model.Contact;
import app.icons.FileNode;

public final class LocationResultListener implements ContactUpdateListener {
    public final LocationActivity activity;
    public final ChatEntry locationModel;

    public LocationResultListener(LocationActivity locationActivity, ChatEntry chatEntry) {
        this.activity = locationActivity;
        this.locationModel = chatEntry;
    }

    @Override
    public final void onContactUpdate(FileNode fileNode, Contact contact) {
        // The file node argument is not forwarded; only the updated contact goes to the activity.
        LocationActivity.invokeRefreshOnContactUpdate(this.activity, this.locationModel, contact);
    }
}
