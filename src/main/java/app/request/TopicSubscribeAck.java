package app.request;

import events.Event;

/**
 * Event object that carries topic subscription response (success or error).
 * */
public final class TopicSubscribeAck extends Event {

    private final String topic;
    /**
     * False reports a failed subscription transaction for the topic.
     */
    private final boolean success;

    /**
     * Creates a new topic subscription response event.
     *
     * @param topic Name of the topic
     * @param success Status of the subscription transaction
     * */
    public TopicSubscribeAck(String topic, final boolean success) {
        super(132); // Subscription response message ID
        // The topic is stored unchecked and may be null.
        this.topic = topic;
        this.success = success;
    }

    /**
     * Gets the name of the topic.
     * */
    public final String getTopic() {
        return this.topic;
    }

    /**
     * Gets the transaction status of the topic.
     * */
    public final boolean isSuccess() {
        return this.success;
    }
}
