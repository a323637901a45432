/*
 * Event of type 50 that carries one text string, which getText returns unchanged.
 */
package app.request;

import events.Event;

public final class TextMessage extends Event {

    private String text;

    public TextMessage(String text) {
        super(50);
        this.text = text;
    }

    public final String getText() {
        return text;
    }
}
