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

    public DispatchTask5(SessionManager appcontroller, String str, String str2) {
        this.kind = 0;
        this.owner = appcontroller;
        this.first = str;
        this.second = str2;
    }

    public DispatchTask5(MainActivity mainactivity, SessionManager appcontroller, Contact contact) {
        this.kind = 1;
        this.first = mainactivity;
        this.owner = appcontroller;
        this.second = contact;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.kind;
        SessionManager appcontroller = this.owner;
        Object obj = this.second;
        Object obj2 = this.first;
        switch (i) {
            case 0:
                // The strings are passed in constructor order: first, then second.
                SessionManager.removeTrustedUser(appcontroller, (String) obj2, (String) obj);
                return;
            default:
                MainActivity.confirmContactAction((MainActivity) obj2, appcontroller, (Contact) obj);
                return;
        }
    }
}
