/*
 * Declares how work is scheduled, submitted, paused, flushed and cancelled, using long handles,
 * request ids and a LocationMode, and how progress comes back through ProgressListener.
 */
package app.ui;

import java.io.IOException;

import org.json.JSONException;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.core.Scheduler;

public interface SyncController {
    long getTimestamp();

    void reset();

    long schedule(long delayMs, long interval, @Nullable ProgressListener listener, @Nullable String requestId, @NonNull
            LocationMode type);

    void clear();

    @NonNull Scheduler getSnapshot();

    boolean isComplete(long generation);

    void flush();

    long submit(long generation, @Nullable ProgressListener callback, @Nullable String requestId);

    void post(@NonNull Runnable runnable);

    long scheduleDelayed(long delayMs, long interval, ProgressListener callback, String requestId);

    void pause();

    long enqueue(long generation, @Nullable ProgressListener callback, @Nullable String requestId, @NonNull LocationMode type);

    void removeItem(String id);

    void cancelTask(String requestId);

    void runOperation(Operation fn, String errorMessage);

    /**
     * Work handed to runOperation together with an error message; it may throw I/O, interruption
     * or JSON errors.
     */
    public interface Operation {
        void execute() throws IOException, InterruptedException, JSONException;
    }

    /**
     * Receives a long generation value on progress and again on completion.
     */
    public interface ProgressListener {
        void onProgress(long generation);

        void onComplete(long generation);
    }
}
