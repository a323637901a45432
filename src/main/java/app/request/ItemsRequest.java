package app.request;

import events.Event;

/**
 * A request for multiple items.
 * */
public final class ItemsRequest extends Event {

    /**
     * An array of requested objects.
     * */
     private Object[] items;

    /**
     * Creates an item request with the specified items.
     * */
    public ItemsRequest(Object[] items) {
        super(108);
        // The array is stored and returned by reference, so changes by either side are shared.
        this.items = items;
    }


    /**
     * Gets the items being queried.
     * */
    public final Object[] getItems() {
        return this.items;
    }
}
