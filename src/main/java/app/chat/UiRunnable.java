/*
 * Dispatches on id: 0 runs SessionManager.processStartup for the target, 1 calls the target's
 * ensureStarted, and any other id passes the target to ContentLoadingProgressBar.b, so the
 * target's type must match the id.
 */
package app.chat;

import androidx.core.widget.ContentLoadingProgressBar;

public final class UiRunnable implements Runnable {
    public final int id;
    public final Object target;

    public UiRunnable(Object obj, int i2) {
        this.id = i2;
        this.target = obj;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.id) {
            case 0:
                SessionManager.processStartup((SessionManager) this.target);
                return;
            case 1:
                ((SessionManager) this.target).ensureStarted();
                return;
            default:
                ContentLoadingProgressBar.b((ContentLoadingProgressBar) this.target);
                return;
        }
    }
}
