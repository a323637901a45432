package com.seldezo.ui;

/**
 * Single-target runnable: action 0 and 1 pick a handler, and any other value refreshes the
 * profile.
 */
public final class DispatchRunnable2 implements Runnable {

    public final int action;

    public final Object target;

    @Override
    public final void run() {
        int i = this.action;
        Object obj = this.target;
        switch (i) {
            case 0:
                ChatController.cyclePlaybackSpeed((ChatController) obj);
                return;
            case 1:
                Dispatcher.onHoldTimeout((Dispatcher) obj);
                return;
            default:
                ProfileActivity.refreshAfterLoad((ProfileActivity) obj);
                return;
        }
    }

    public DispatchRunnable2(Object obj, int i) {
        this.action = i;
        this.target = obj;
    }
}
