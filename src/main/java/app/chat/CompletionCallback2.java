/*
 * Sync listener bound to one session, account, contact list and entry. Every progress report,
 * whatever its elapsed value, posts SessionManager.handleAddTimeout with those four onto the
 * session task queue. Completion passes the result straight to SyncNotifier.notifyChanged with
 * this listener.
 */
package app.chat;

import app.channel.ChatEntry;
import contacts.ContactList;
import app.ui.SyncController;
import app.ui.SyncNotifier;

public final class CompletionCallback2 implements SyncController.Listener {
    public CompletionCallback2(final SessionManager caller,
                                       final String account,
                                       final ContactList c,
                                       final ChatEntry t) {
        service = caller;
        id = account;
        contacts = c;
        target = t;
    }

    private final SessionManager service;
    private final String id;
    private final ChatEntry target;
    private final ContactList contacts;

    @Override
    public final void onProgress(final long elapsed) {
        final SessionManager outer = service;
        final String account = id;
        final ContactList conversation = contacts;
        final ChatEntry contact = target;
        outer.postTask(() -> SessionManager.handleAddTimeout(outer, account, conversation, contact));
    }

    @Override
    public final void onComplete(final long result) {
        SyncNotifier.notifyChanged(this, result);
    }
}
