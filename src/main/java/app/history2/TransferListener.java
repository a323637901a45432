/*
 * Callbacks for an item's image transfer by id; ImageCache.readEntry passes its full flag as
 * onData's third argument.
 */
package app.history2;

import app.icons.FileNode;

public interface TransferListener {
    void onStarted(String id, boolean thumbnail);

    void onData(String id, byte[] data, boolean thumbnail, String path);

    boolean onCheck(String id, boolean thumbnail);

    void onDone(String id, FileNode node, boolean thumbnail);
}
