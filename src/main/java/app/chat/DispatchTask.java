/*
 * Runs one of three actions on target, chosen by mode: 0 refreshes a SessionManager's contacts, 1
 * stops a MessageHistory, and any other value resets an AudioRouteController's audio counters. The
 * target must match the cast for its mode.
 */
package app.chat;

import app.core2.AudioRouteController;
import app.history2.MessageHistory;

public final class DispatchTask implements Runnable {
    public final int mode;
    public final Object target;

    @Override
    public void run() {
        switch (this.mode) {
            case 0:
                SessionManager.refreshContacts((SessionManager) this.target);
                return;
            case 1:
                ((MessageHistory) this.target).stop();
                return;
            default:
                AudioRouteController.resetAudioCounters((AudioRouteController) this.target);
        }
    }

    public DispatchTask(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }
}
