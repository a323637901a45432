package com.seldezo.ui;

/**
 * Runs an action of its target on the thread that runs it. Kind 0, the only one used, repeats
 * AddPttButtonActivity.release on the UI thread.
 */
public final class ActionRunnable4 implements Runnable {
    public final Object target;
    public final int kind;

    public ActionRunnable4(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void run() {
        ((AddPttButtonActivity) target).release();
    }
}
