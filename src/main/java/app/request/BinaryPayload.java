/*
 * Event of type 57 that carries a byte array and a name for a chat item. The compress flag reaches
 * the base event as 1 or 0.
 */
package app.request;

import app.messages.ChatItem;
import events.Event;

public final class BinaryPayload extends Event {
	

    private final byte[] data;
    private final String name;

    public BinaryPayload(ChatItem item, byte[] data, boolean compress, String name) {
        super(57, compress ? 1 : 0, item);
        this.data = data;
        this.name = name;

    }


    public final byte[] getData() {
        return data;
    }

    public final String getName() {
        return name;
    }

    public final ChatItem getOwner() {
        return (ChatItem) c;
    }

    /**
     * True only when the payload was built with compress set.
     */
    public final boolean isCompressed() {
        return b == 1;
    }
}
