package app.request;

import events.Event;

/**
 * Event object that carries presence update data for particular topics.
 * */
public final class PresenceUpdate extends Event {

   /**
    * All fields are final, so the update cannot change once created.
    */
   private final String name;
   private final int count;
   private final boolean active;

   /**
    * Creates a new presence update event.
    *
    * @param topic Name of the topic
    * @param count Number of users
    * @param active Active status of the topic
    * */
   public PresenceUpdate(String topic, final int count, boolean active) {
       super(133); // Topic updates message ID
       // The topic and count are stored unchecked; null or negative values are accepted.
       name = topic;
       this.count = count;
       this.active = active;
   }

    /**
     * Gets the name of the topic.
     * */
    public final String getName() {
        return this.name;
    }

    /**
     * Gets the number of users.
     * */
    public final int getCount() {
        return this.count;
    }

    /**
     * Gets the active status of the topic.
     * */
    public final boolean isActive() {
        return this.active;
    }
}
