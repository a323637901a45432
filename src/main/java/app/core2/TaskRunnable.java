/*
 * Runs one of two fixed actions on target, chosen by kind.
 */
package app.core2;

import app.ui.AppGlobals;


public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object target;

    @Override
    public final void run() {
        // Kind 0 expects a FocusListener and resets its outer controller's focus type; any other
        // kind expects a LocationReporter. A target of the wrong type fails the cast.
        switch (kind) {
            case 0:
                AudioRouteController.FocusListener focusListener = (AudioRouteController.FocusListener) target;
                AudioRouteController.resetFocusType(focusListener.outer);
                AppGlobals.getLogSink().warn("(AUDIO) lost audio focus");
                return;
            default:
                ((LocationReporter) target).stopLocationFix();
                return;
        }
    }

    public TaskRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }
}
