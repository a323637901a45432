/*
 * Checks that an item is current, then receives its loaded data.
 */
package app.history2;

import java.util.List;

public interface PlaybackListener {
    boolean isCurrent(BaseDownloadTask baseDownloadTask);

    void onItemLoaded(BaseDownloadTask baseDownloadTask, byte[] bArr, int i, List<byte[]> list);
}
