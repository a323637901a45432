/*
 * Sets up a history queue's storage in the background. It first moves legacy history when running
 * on Android O or later and the queue gives both a public URL and a base URL. It then installs a
 * new SQLite index, removes the base URL entry and opens a stream buffer. If that buffer opens,
 * the buffer and an image cache are wired into the queue and runHistory takes over. Otherwise the
 * queue's started state is cleared and the queue is stopped.
 */
package app.history2;

import android.os.Build;

import app.core.BaseTask;
import app.settings2.SettingEntry;
import app.support.LegacyHistoryMover;
import app.support.SqliteHistoryIndex;

final class HistoryLoadTask extends BaseTask {
    final Runnable onDone;
    final HistoryQueue queue;
    final SettingEntry setting;

    @Override
    protected final void execute() {
        // The task gate opens before any work, even when the buffer later fails to open.
        HistoryQueue.getTaskGate(this.queue).open();
        HistoryQueue queue = this.queue;
        LegacyHistoryMover legacyHistoryMover = null;
        String buildPublicUrl;
        String baseUrl;
        if (queue != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && (buildPublicUrl = queue.buildPublicUrl()) != null && (baseUrl = queue.getBaseUrl()) != null) {
            legacyHistoryMover = new LegacyHistoryMover(buildPublicUrl, baseUrl);
        }
        if (legacyHistoryMover != null) {
            legacyHistoryMover.run();
        }
        HistoryQueue.setStore(this.queue, new SqliteHistoryIndex());
        HistoryQueue.getStore(this.queue).remove(HistoryQueue.baseUrlOf(this.queue));
        // The setting is in megabytes: a value of 50 gives 50 * 1024 * 1024 = 52428800 bytes.
        StreamBuffer streamBuffer = new StreamBuffer(HistoryQueue.baseUrlOf(this.queue), ((Integer) this.setting.getValue()).intValue() * 1024 * 1024);
        if (streamBuffer.isOpen()) {
            String imageUrl = HistoryQueue.baseUrlOf(this.queue);
            HistoryQueue.getImageLimit(this.queue);
            ImageCache imageCache = new ImageCache(imageUrl);
            HistoryQueue.setStorage(this.queue, streamBuffer);
            HistoryQueue.setMediaStore(this.queue, imageCache);
            HistoryQueue.runHistory(this.queue, getCancelSignal(), streamBuffer, imageCache, this.onDone);
            return;
        }
        HistoryQueue.clearStarted(this.queue);
        this.queue.stop();
        Runnable runnable = this.onDone;
        if (runnable != null) {
            runnable.run();
        }
    }

    HistoryLoadTask(HistoryQueue historyQueue, SettingEntry settingEntry) {
        super("history");
        this.queue = historyQueue;
        this.setting = settingEntry;
        // This constructor always leaves onDone null, so both callback checks skip it.
        this.onDone = null;
    }
}
