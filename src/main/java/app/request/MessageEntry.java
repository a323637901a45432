/*
 * Event of type 45 that holds an id, a recipient contact, a description and a timestamp. The label
 * is handed to the base event and read back by getLabel.
 */
package app.request;

import app.channel.ChatEntry;
import app.contacts.model.Contact;
import events.Event;

public final class MessageEntry extends Event {

    private final int id;
    private Contact recipient;
    private String description;
    private long timestamp;

    public MessageEntry(int id_, Contact recipient_, String label, String description, long timestamp) {
        super(45);
        id = id_;
        recipient = recipient_;
        c = label;
        this.description = description;
        this.timestamp = timestamp;
    }

    public final Contact getRecipient() {
        // Returns null when no recipient was given; otherwise it returns the contact cast to
        // ChatEntry.
        return recipient instanceof Contact ? (ChatEntry) recipient : null;
    }

    public final String getText() {
        return (Object) recipient instanceof String ? (String) (Object) recipient : "";
    }

    public final String getLabel() {
        return c instanceof String ? (String) c : null;
    }

    public final String getDescription() {
        // The instanceof test only screens out null, so the description comes back as given.
        return !(description instanceof String) ? null : description;
    }

    public final long getTimestamp() {
        return timestamp;
    }

    public final int getId() {
        return id;
    }
}
