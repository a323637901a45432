/*
 * Progress listener that carries a SessionManager, a name, a contact list and one extra argument.
 * Kind 0 treats the argument as text and any other kind treats it as a list. On progress it posts
 * a task to the owner that calls onDeferredText or onDeferredList with these values. On completion
 * both kinds forward themselves and the total to SyncNotifier.notifyChanged.
 */
package app.chat;

import contacts.ContactList;
import app.ui.SyncController;
import app.ui.SyncNotifier;

import java.util.List;
import java.util.Objects;

public final class DeferredCallback implements SyncController.ProgressListener {
    public final int kind;
    public DeferredCallback(SessionManager owner, String name, ContactList list, Object arg, int kind) {
        this.kind = kind; this.owner = owner; this.name = name; this.list = list; this.arg = arg;
    }
    public final SessionManager owner;
    public final ContactList list;
    public final String name;
    public final Object arg;
    @Override
    public final void onProgress(long total) {
        switch (kind) {
            case 0: {
                SessionManager owner = this.owner;
                String name = this.name;
                ContactList list = this.list;
                // The cast happens on the calling thread, so an argument of the wrong type fails
                // here rather than inside the posted task.
                String text = (String) this.arg;
                // A null owner throws right away, before anything is posted.
                Objects.requireNonNull(owner);
                owner.postTask(() -> SessionManager.onDeferredText(owner, name, list, text));
                return;
            }
            default: {
                SessionManager owner = this.owner;
                String name = this.name;
                ContactList list = this.list;
                List items = (List) this.arg;
                Objects.requireNonNull(owner);
                owner.postTask(() -> SessionManager.onDeferredList(owner, name, list, items));
                return;
            }
        }
    }
    @Override
    public final void onComplete(long total) {
        switch (kind) {
            case 0: SyncNotifier.notifyChanged(this, total); break;
            default: SyncNotifier.notifyChanged(this, total); break;
        }
    }
}
