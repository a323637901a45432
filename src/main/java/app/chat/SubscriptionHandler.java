/*
 * Kotlin Function1 callback that takes an OutgoingMessage and publishes a VoiceOutEnd with the
 * stored contact and the message's duration and stop reason through onRecentChanged on the
 * context's event bus, then returns Unit.
 */
package app.chat;

import app.contacts.model.Contact;
import app.message.VoiceOutEnd;
import app.messaging.MessagingContext;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class SubscriptionHandler implements Function1 {
    public final MessagingContext dispatcher;
    public final Contact contact;

    @Override
    public final Object invoke(Object obj) {
        MessagingContext context = this.dispatcher;
        Contact contact = this.contact;

        // The argument must be an OutgoingMessage or the cast throws.
        OutgoingMessage message = (OutgoingMessage) obj;

        context.getEventBus().onRecentChanged(new VoiceOutEnd(contact, message.getDuration(), message.getStopReason()));
        return Unit.INSTANCE;
    }

    public SubscriptionHandler(MessagingContext dispatcher, Contact contact) {
        this.dispatcher = dispatcher;
        this.contact = contact;
    }
}
