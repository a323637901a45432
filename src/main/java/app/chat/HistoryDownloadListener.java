/*
 * Handles the end of one history download in a batch whose listeners share a counter. A failed
 * download has its history item set to priority 3. Finished downloads are then counted under the
 * shared counter's lock, and when the count reaches expectedCount a PresenceUpdate of type 3 is
 * published for the channel. The TaskThrottle is released in every case.
 */
package app.chat;

import app.contacts.model.Contact;
import app.core2.AppState;
import app.history2.BaseItem;
import app.history2.HistoryQueue;
import app.history2.LoadCallback;
import app.history2.RecordInfo;
import app.history2.TaskThrottle;
import app.request.PresenceUpdate;
import app.settings2.ConfigAccess;
import app.ui.AppGlobals;
import app.util2.Counter;

import java.util.Objects;

public final class HistoryDownloadListener implements LoadCallback {
    public final SessionManager app;
    public final HistoryQueue history;
    public final Contact channel;
    public final RecordInfo download;
    public final Counter progressLock;
    public final int expectedCount;
    public final boolean notifyOnFinish;
    public final TaskThrottle onDone;

    @Override
    public final void onLoadFinished(boolean success, RecordInfo record) {
        Objects.requireNonNull(app);
        // The item is looked up by the key built from the channel and the download's start time; a
        // null history or a missing item skips the change.
        if (!success && history != null) {
            BaseItem item = history.createItemById(BaseItem.buildKey(channel, download.getStartTime()));
            if (item != null) {
                history.setItemPriority(item, 3);
            }
        }
        ConfigAccess config = AppState.getConfig();
        AppGlobals.getLogSink().info("History download for " + channel + "; " + record + " finished downloading with success = " + success);
        int finished;
        // Increment and read share one synchronized block, so each listener reads the value just
        // after its own increment; with expectedCount 3, only the third finisher reads 3.
        synchronized (progressLock) {
            progressLock.increment();
            finished = progressLock.getValue();
        }
        // Only the last of the expected downloads publishes the update
        if (finished == expectedCount) {
            AppGlobals.getLogSink().info("History download finished for " + channel);
            app.publish(new PresenceUpdate(channel.getId(), 3, notifyOnFinish));
        }
        // Release runs whether or not the download succeeded or was the last one.
        onDone.release();
    }

    public HistoryDownloadListener(SessionManager app, HistoryQueue history, Contact channel, RecordInfo download, Counter progressLock, int expectedCount, boolean notifyOnFinish, TaskThrottle onDone) {
        this.app = app;
        this.history = history;
        this.channel = channel;
        this.download = download;
        this.progressLock = progressLock;
        this.expectedCount = expectedCount;
        this.notifyOnFinish = notifyOnFinish;
        this.onDone = onDone;
    }
}
