/*
 * Progress listener that, on each progress call, posts a new b_2 built from the stored session
 * manager, id, contact list and text. On completion it passes itself and the value to
 * SyncNotifier.notifyChanged.
 */
package app.chat;

import contacts.ContactList;
import app.ui.SyncController;
import app.ui.SyncNotifier;

import com.amplitude.api.b_2;

import java.util.Objects;

public final class SendEventCallback implements SyncController.ProgressListener {

    public final SessionManager app;
    public final String id;
    public final ContactList contact;
    public final String text;

    public SendEventCallback(SessionManager a, String b, ContactList c, String d) {
        this.app = a;
        this.id = b;
        this.contact = c;
        this.text = d;
    }

    @Override
    public final void onProgress(long value) {
        SessionManager app = this.app;
        String id = this.id;
        ContactList contact = this.contact;
        String text = this.text;
        // A null manager throws NullPointerException here, before any task is built.
        Objects.requireNonNull(app);
        app.postTask(new b_2(app, id, contact, text));
    }

    @Override
    public final void onComplete(long value) {
        SyncNotifier.notifyChanged(this, value);
    }
}
