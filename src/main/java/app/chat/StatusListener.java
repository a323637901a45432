/*
 * Callbacks for a change of an integer mode or of an enabled flag.
 */
package app.chat;

public interface StatusListener {
    void onModeChanged(int mode);
    void onEnabledChanged(boolean enabled);
}
