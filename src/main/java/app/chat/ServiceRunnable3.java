/*
 * Deferred controller call: kind 0 resets the playback state through SessionManager, and every
 * other kind sets the group manager's state to 1.
 */
package app.chat;

import com.seldezo.ui.Svc;

// Resets playback state, or sets the group manager state while the controller is running.
public final class ServiceRunnable3 implements Runnable {
    public final int kind;
    public final SessionManager controller;

    public ServiceRunnable3(SessionManager controller, int kind) {
        this.kind = kind;
        this.controller = controller;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                SessionManager.resetPlaybackState(controller);
                break;

            default:
                int defaultState = Svc.DEFAULT_STATE;
                // When the controller is not running, kinds other than 0 do nothing.
                if (controller.isRunning()) {
                    controller.getGroupManager().setState(1);
                }
                break;
        }
    }
}
