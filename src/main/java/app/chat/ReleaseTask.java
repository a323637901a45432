/*
 * Performs one action on a stored target chosen by kind: it notifies a session of a connection
 * status change, finishes profile editing, or releases a wake lock.
 */
package app.chat;

import android.os.PowerManager;

import com.seldezo.ui.MeshUserProfileActivity;

public final class ReleaseTask implements Runnable {
    public final Object target;
    public final int kind;

    public ReleaseTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        // Any kind other than 0 or 1 treats the target as a wake lock.
        switch (this.kind) {
            case 0:
                SessionManager.onConnStatusChanged((SessionManager) this.target);
                return;
            case 1:
                MeshUserProfileActivity.finishEditing((MeshUserProfileActivity) this.target);
                return;
            default:
                PowerManager.WakeLock wakeLock = (PowerManager.WakeLock) this.target;
                // A throw from release is logged and not passed on to the caller.
                try {
                    wakeLock.release();
                    return;
                } catch (Throwable th) {
                    Log2.logError("Can't release screen lock");
                    return;
                }
        }
    }
}
