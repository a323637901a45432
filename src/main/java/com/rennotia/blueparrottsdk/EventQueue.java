/*
 * Thread-safe FIFO of headset events. Producers call one of the push methods, each of which wraps
 * its arguments in an Event, and a consumer drains the events with poll until it returns null. The
 * backing ConcurrentLinkedQueue never blocks, so push and poll can run on different threads
 * without extra locking, and clear drops all pending events.
 */
package com.rennotia.blueparrottsdk;

import java.util.concurrent.ConcurrentLinkedQueue;

final class EventQueue {


    /**
     * Non-static inner class, so each Event keeps a reference to its EventQueue; fields that a
     * constructor leaves unset stay null.
     */
    protected final class Event {
        private String uuid;
        private String text;
        private int code;
        private Integer intValue;

        public final String getUuid() {
            return uuid;
        }

        /**
         * Unboxes intValue, which only the Integer constructor sets; on any other event, or on one
         * pushed with a null value, this throws NullPointerException.
         */
        public final int getIntValue() {
            return intValue.intValue();
        }

        public final int getCode() {
            return code;
        }

        public final String getText() {
            return text;
        }

        Event(int code) {
            super();
            this.code = code;
            uuid = null;
            text = null;
            intValue = null;
        }

        Event(int code, String uuid) {
            super();
            this.code = code;
            this.uuid = uuid;
            text = null;
            intValue = null;
        }

        Event(int code, String uuid, String text) {
            super();
            this.code = code;
            this.uuid = uuid;
            this.text = text;
            intValue = null;
        }

        /**
         * Value events always get code 3 and a fixed UUID string whatever the caller passes, so
         * only the integer tells them apart.
         */
        Event(Integer intValue) {
            super();
            code = 3;
            uuid = "8D2EDDE0-D55A-11E5-A6C4-0002A5D5C51B";
            text = null;
            this.intValue = intValue;
        }
    }

    private ConcurrentLinkedQueue<Event> queue;

    public final void push(int event) {
        queue.add(new Event(event));
    }

    public final void pushWithText(int event, String text) {
        queue.add(new Event(event, null, text));
    }

    public final void pushWithTextAndUuid(int event, String uuid, String text) {
        queue.add(new Event(event, uuid, text));
    }

    public final void pushWithValue(Integer value) {
        queue.add(new Event(value));
    }

    public final void clear() {
        queue.clear();
    }

    /**
     * Returns null when the queue is empty rather than waiting for an event.
     */
    public final Event poll() {
        return queue.poll();
    }

    public EventQueue() {
        queue = new ConcurrentLinkedQueue();
    }
}
