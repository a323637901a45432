package app.chat;

import app.health.AppHealthMonitor;
import app.ui.SyncController;
import app.ui.SyncNotifier;

/**
 * Kind 0 expects an SessionManager target. Any other kind expects an AppHealthMonitor.
 */
public final class TickListener implements SyncController.ProgressListener {
  public final Object target;
  public final int kind;

  public TickListener(Object target, int kind) {
    this.kind = kind;
    this.target = target;
  }

  /**
   * Every kind notifies the same way.
   */
  @Override
  public final void onComplete(long value) {
    switch(this.kind) {
      case 0:
        SyncNotifier.notifyChanged(this, value);
        break;
      default:
        SyncNotifier.notifyChanged(this, value);
    }

  }

  @Override
  public final void onProgress(long value) {
    switch(this.kind) {
      case 0:
        SessionManager controller = (SessionManager)this.target;
        if (controller == null) {
          // A null controller raises a NullPointerException before anything is posted.
          throw null;
        }

        controller.postTask(() -> {
          SessionManager.onReconnectTimeout(controller, value);
        });
        break;
      default:
        ((AppHealthMonitor)this.target).publishSnapshots();
    }

  }
}
