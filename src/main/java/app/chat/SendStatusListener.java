/*
 * Progress listener tied to one outbox entry. Each progress tick hands the manager, the entry and
 * the name to SessionManager.handleOutboxProgress and ignores the time, while completion goes to
 * SyncNotifier with the time.
 */
package app.chat;

import app.ui.SyncController;
import app.ui.SyncNotifier;

public final class SendStatusListener implements SyncController.ProgressListener {
   public final SessionManager manager;
   public final OutboxEntry entry;
   public final String name;

   public SendStatusListener(SessionManager manager, OutboxEntry entry, String name) {
      this.manager = manager;
      this.entry = entry;
      this.name = name;
   }

   @Override
   public final void onProgress(long time) {
      SessionManager.handleOutboxProgress(this.manager, this.entry, this.name);
   }

   @Override
   public final void onComplete(long time) {
      SyncNotifier.notifyChanged(this, time);
   }
}
