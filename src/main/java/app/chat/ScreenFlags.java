package app.chat;

/**
 * Both methods ignore their arguments, including a null listener.
 */
public final class ScreenFlags {
   // Default handlers for StatusListener; both do nothing
   public static void notifyFlag(StatusListener listener, boolean value) {}

   public static void notifyValue(StatusListener listener, int value) {}
}
