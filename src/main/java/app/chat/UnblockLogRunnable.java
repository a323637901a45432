/*
 * Two unrelated deferred actions chosen by kind. Kind 0 expects a TaskPoster target and a Runnable
 * payload, and forwards the runnable to postTask on the poster's controller. Other kinds expect a
 * PartUnsubscribeCommand and the List of entries it handled, and log one info or warning line
 * depending on the command's error flag.
 */
package app.chat;

import app.core2.AppState;
import app.settings2.ConfigAccess;
import app.ui.AppGlobals;

import java.util.List;

// Kind 0 posts a task through the controller; otherwise logs the outcome of an unblock.
public final class UnblockLogRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;

    public UnblockLogRunnable(Object target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                SessionManager.TaskPoster poster = (SessionManager.TaskPoster) target;
                Runnable task = (Runnable) payload;
                poster.controller.postTask(task);
                break;

            default: {
                PartUnsubscribeCommand command = (PartUnsubscribeCommand) target;
                List list = (List) payload;

                // The error flag of the finished command picks the message; the same list is
                // logged either way.
                if (!command.error) {
                    ConfigAccess config = AppState.getConfig();
                    // The list is printed through its toString, so an ArrayList of a and b gives
                    // Unblocked [a, b].
                    AppGlobals.getLogSink().info("Unblocked " + list);
                } else {
                    ConfigAccess config = AppState.getConfig();
                    AppGlobals.getLogSink().warn("Failed to unblock " + list);
                }
                break;
            }
        }
    }
}
