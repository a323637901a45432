package app.location;

/**
 * The location handler whose deferred call UiTask kind 1 runs. Nothing in the app queues a UiTask
 * of that kind, so there is nothing to run.
 */
public final class LocationHandler {
    public static void runDeferred(LocationHandler handler) {
    }
}
