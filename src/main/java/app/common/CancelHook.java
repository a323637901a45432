package app.common;

import app.chat.SendWorker;

/**
 * Queued on a TaskQueue while a worker runs, so that flushing the queue cancels the worker.
 */
public final class CancelHook implements Runnable {
    public final Object target;
    public final int kind;

    public CancelHook(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void run() {
        ((SendWorker) target).cancel();
    }
}
