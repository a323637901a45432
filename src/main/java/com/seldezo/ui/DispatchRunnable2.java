/*
 * Runs one of three no-argument actions chosen by an integer code on the stored target. Code 0
 * cycles a chat controller's playback speed, 1 fires a dispatcher's hold timeout, and any other
 * code refreshes a profile activity after loading.
 */
package com.seldezo.ui;

public final class DispatchRunnable2 implements Runnable {

    public final int action;

    public final Object target;

    @Override
    public final void run() {
        int action = this.action;
        Object target = this.target;
        switch (action) {
            case 0:
                ChatController.cyclePlaybackSpeed((ChatController) target);
                return;
            case 1:
                Dispatcher.onHoldTimeout((Dispatcher) target);
                return;
            default:
                ProfileActivity.refreshAfterLoad((ProfileActivity) target);
                return;
        }
    }

    /**
     * The code must match the target's type, or the cast in run throws.
     */
    public DispatchRunnable2(Object target, int action) {
        this.action = action;
        this.target = target;
    }
}
