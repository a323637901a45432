package app.util2;

import app.core.Scheduler;
import app.ui.SyncController;

/**
 * Timer listener that runs onTimer on the given runner when its timer fires. The timer manager
 * passes the fired timer's id, so a subclass can ignore a timer it has since replaced.
 */
public abstract class TimerCallback implements SyncController.ProgressListener {
    private final Scheduler runner;

    protected TimerCallback(Scheduler runner) {
        this.runner = runner;
    }

    @Override
    public void onProgress(long timerId) {
        runner.post(() -> onTimer(timerId));
    }

    @Override
    public void onComplete(long timerId) {
    }

    protected abstract void onTimer(long timerId);
}
