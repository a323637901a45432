/*
 * Kotlin Function1 used as a per-contact visitor that adds matching contacts to a shared list and
 * returns Unit. Only kinds 0, 1 and 3 are considered. Of those, a contact is collected when
 * ignoreOffline is set, when it is disabled, or when strictStatus is set and it has kind 0 with
 * status 0.
 */
package app.chat;

import app.contacts.model.Contact;

import java.util.List;

public final class ContactFilter implements kotlin.jvm.functions.Function1 {
    public final boolean ignoreOffline, strictStatus;
    public final List collected;
    public ContactFilter(boolean ignoreOffline, boolean strictStatus, List collected) {
        this.ignoreOffline = ignoreOffline; this.strictStatus = strictStatus; this.collected = collected;
    }
    @Override
    public final Object invoke(Object c) {
        boolean ignoreOffline = this.ignoreOffline, strictStatus = this.strictStatus;
        List collected = this.collected;
        Contact contact = (Contact) c;
        int kind = contact.getKind();
        kotlin.Unit result;
        if (kind != 0 && kind != 1 && kind != 3) {
            result = kotlin.Unit.INSTANCE;
        } else if (!ignoreOffline && contact.isEnabled() && (!strictStatus || kind != 0 || contact.getStatus() != 0)) {
            result = kotlin.Unit.INSTANCE;
        } else {
            collected.add(contact);
            result = kotlin.Unit.INSTANCE;
        }
        return result;
    }
}
