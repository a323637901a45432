/*
 * Predicate that keeps only AdhocChat contacts not marked deleted, returning a Boolean.
 */
package app.messages;

import app.channel.AdhocChat;
import app.contacts.model.Contact;
import kotlin.jvm.functions.Function1;

public final class UnreadChannelFilter implements Function1 {
    public static final UnreadChannelFilter INSTANCE = new UnreadChannelFilter();

    private UnreadChannelFilter() {}

    /**
     * The argument must be a Contact or null; null yields false.
     */
    @Override
    public final Object invoke(Object contact) {
        Contact item = (Contact) contact;
        return item instanceof AdhocChat && !item.isDeleted();
    }
}
