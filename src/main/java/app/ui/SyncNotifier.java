/*
 * Static hook taking a progress listener and count; does nothing.
 */
package app.ui;

public final class SyncNotifier {

    public static void notifyChanged(SyncController.ProgressListener listener, long pendingCount) {
    }
}
