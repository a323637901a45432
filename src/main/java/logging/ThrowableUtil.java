/*
 * Discards a throwable by calling getMessage and swallowing any Exception, including the
 * NullPointerException a null argument raises.
 */
package logging;

public final class ThrowableUtil {

    public static void ignore(Throwable ex) {
        try {
            ex.getMessage();
        } catch (Exception ignore) {
            // Do nothing
        }
    }
}
