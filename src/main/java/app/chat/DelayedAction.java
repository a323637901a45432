/*
 * A progress listener for a sync. Each progress callback posts a task on the session that
 * refreshes the images flag for this channel, contact list and key. Completion is passed to
 * SyncNotifier along with this listener and the final value.
 */
package app.chat;

import contacts.ContactList;
import app.ui.SyncController;
import app.ui.SyncNotifier;

public final class DelayedAction implements SyncController.ProgressListener {
    public final SessionManager service;
    public final String channelName;
    public final ContactList account;
    public final String key;

    public DelayedAction(SessionManager service, String channelName, ContactList account, String key) {
        this.service = service;
        this.channelName = channelName;
        this.account = account;
        this.key = key;
    }

    @Override
    public final void onProgress(long value) {
        this.service.postTask(() -> {
            SessionManager.updateImagesFlag(service, channelName, account, key);
        });
    }

    @Override
    public final void onComplete(long value) {
        SyncNotifier.notifyChanged(this, value);
    }
}
