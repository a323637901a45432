/*
 * Runnable that defers one of two SessionManager calls, chosen by kind. Kind 0 kicks a user, given
 * two strings. Any other kind delivers a sleep/wake result, given a SleepWakeRequest and an
 * ActivityTracker. The arguments are cast at run time, so they must match the kind.
 */
package app.chat;

import app.tracker.ActivityTracker;

public final class DeferredAction implements Runnable {
    public final int kind;
    public DeferredAction(SessionManager owner, Object arg1, Object arg2, int kind) {
        this.kind = kind; this.owner = owner; this.arg1 = arg1; this.arg2 = arg2;
    }
    public final SessionManager owner;
    public final Object arg1, arg2;
    @Override
    public final void run() {
        switch (kind) {
            case 0: SessionManager.kickUser(owner, (String) arg1, (String) arg2); break;
            default: SessionManager.onSleepResult(owner, (SleepWakeRequest) arg1, (ActivityTracker) arg2); break;
        }
    }
}
