package app.request;

import events.Event;

/**
 * Event object that carries a topic subscription state.
 * */
public final class TopicSubscription extends Event {

    private final String topic;
    /**
     * True for subscribe, false for unsubscribe, as passed to the constructor.
     */
    private final boolean subscribed;

    /**
     * Creates a new topic subscription event.
     *
     * @param topic Name of the topic
     * @param subscribe Type of subscription (subscribe or unsubscribe)
     * */
    public TopicSubscription(String topic, final boolean subscribe) {
        super(134); // Subscription message ID
        // The topic is stored unchecked and may be null.
        this.topic = topic;
        this.subscribed = subscribe;
    }

    /**
     * Gets the name of the topic.
     * */
    public final String getTopic() {
        return this.topic;
    }

    /**
     * Gets the subscription status of the topic.
     * */
    public final boolean isSubscribed() {
        return this.subscribed;
    }
}
