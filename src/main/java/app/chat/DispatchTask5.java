package app.chat;

import app.contacts.model.Contact;

import com.seldezo.ui.MainActivity;

/**
 * The constructor fixes the kind. Kind 0 removes a trusted user identified by the two strings, and
 * kind 1 asks MainActivity to confirm an action on a contact.
 */
public final class DispatchTask5 implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final SessionManager owner;

    public DispatchTask5(SessionManager owner, String first, String second) {
        this.kind = 0;
        this.owner = owner;
        this.first = first;
        this.second = second;
    }

    public DispatchTask5(MainActivity mainActivity, SessionManager owner, Contact contact) {
        this.kind = 1;
        this.first = mainActivity;
        this.owner = owner;
        this.second = contact;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int kind = this.kind;
        SessionManager owner = this.owner;
        Object second = this.second;
        Object first = this.first;
        switch (kind) {
            case 0:
                // The strings are passed in constructor order: first, then second.
                SessionManager.removeTrustedUser(owner, (String) first, (String) second);
                return;
            default:
                MainActivity.confirmContactAction((MainActivity) first, owner, (Contact) second);
                return;
        }
    }
}
