/*
 * Runs one of two fixed actions, chosen by kind, against an untyped target. Kind 0 casts the
 * target to a RecentsManager and persists its recents. Any other kind casts it to a
 * BackgroundTimer and removes stale presses.
 */
package app.chat;

import app.button.PressHistory;
import app.messages.RecentsManager;
import timer.BackgroundTimer;

public final class ActionTask2 implements Runnable {
    public final int kind;
    public final Object target;
    public ActionTask2(Object target, int kind) { this.kind = kind; this.target = target; }
    @Override
    public final void run() {
        switch (kind) {
            case 0: ((RecentsManager) target).persistRecents(); break;
            default: PressHistory.removeStalePresses((BackgroundTimer) target); break;
        }
    }
}
