/*
 * Runs one of two deferred callbacks, chosen by mode, and casts its two untyped arguments to the
 * types that mode expects. Mode 0 ends history loading for a loader's owner. Any other mode
 * schedules audio-device handling for an incoming message through the TimerManager.
 */
package app.chat;

import app.core2.TimerManager;
import app.history2.HistoryQueue;

import java.util.Objects;

public final class CallbackTask implements Runnable {
    public final int mode;
    public final Object first;
    public final Object second;

    @Override // java.lang.Runnable
    public void run() {
        switch (this.mode) {
            case 0:
                HistoryLoader historyLoader = (HistoryLoader) this.first;
                // Loading finishes only if the queue captured here is still the owner's current
                // message log, so a task for a log that has since been replaced does nothing.
                if (((HistoryQueue) this.second) == SessionManager.getMessageLog(historyLoader.owner)) {
                    SessionManager.finishLoading(historyLoader.owner);
                }
                break;
            default:
                MessageManager manager = (MessageManager) this.first;
                IncomingMessage message = (IncomingMessage) this.second;
                Objects.requireNonNull(manager);
                TimerManager.getInstance().runOperation(() -> MessageManager.processAudioDeviceAcquired(manager, message), "process audio device acquired");
                break;
        }
    }

    public CallbackTask(Object first, Object second, int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
    }
}
