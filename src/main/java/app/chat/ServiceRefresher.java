/*
 * When run, posts a ServiceRunnable2 of kind 1 for the session manager through its postTask.
 */
package app.chat;

import app.settings2.Action;

public final class ServiceRefresher implements Action {
   public final SessionManager service;

   public ServiceRefresher(SessionManager service) {
      this.service = service;
   }

   @Override
   public final void run() {
      SessionManager service = this.service;
      service.postTask(new ServiceRunnable2(service, 1));
   }
}
