/*
 * On each event, posts a MultiActionRunnable of kind 1 for the session manager through its
 * postTask.
 */
package app.chat;

import app.util2.Callback;

public final class ServiceNotifier implements Callback {
   public final SessionManager service;

   public ServiceNotifier(SessionManager service) {
      this.service = service;
   }

   @Override
   public final void onEvent() {
      SessionManager service = this.service;
      service.postTask(new MultiActionRunnable(service, 1));
   }
}
