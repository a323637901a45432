/*
 * On reconnect, posts a ServiceRunnable built with mode 1 to the manager rather than doing work in
 * the callback itself.
 */
package app.chat;

import app.language.ReconnectCallback;

public final class ReconnectListener2 implements ReconnectCallback {
   public final SessionManager manager;

   public ReconnectListener2(SessionManager manager) {
      this.manager = manager;
   }

   @Override
   public final void onReconnect() {
      SessionManager manager = this.manager;
      manager.postTask(new ServiceRunnable(manager, 1));
   }
}
