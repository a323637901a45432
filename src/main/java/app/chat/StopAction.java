package app.chat;

import app.contacts.model.Contact;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Stateless function that clears a contact's draft. INSTANCE is the only instance.
 */
public final class StopAction implements Function1 {
    public static final StopAction INSTANCE = new StopAction();

    @Override
    public final Object invoke(Object obj) {
        Contact contact = (Contact) obj;
        contact.clearDraft();
        return Unit.INSTANCE;
    }

    private StopAction() {
    }
}
