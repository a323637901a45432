/*
 * Runnable that dispatches on type. Type 0 passes a SortedObjectList to
 * SessionManager.handleListUpdate under a name. Any other type passes a MessagingContext to
 * handleMessagingContext. The value is cast when the task runs.
 */
package app.chat;

import app.messaging.MessagingContext;
import app.util2.SortedObjectList;

public final class ValueCallTask implements Runnable {
   public final int type;
   public final SessionManager owner;
   public final String name;
   public final Object value;

   public ValueCallTask(SessionManager owner, String name, Object value, int type) {
      this.type = type;
      this.owner = owner;
      this.name = name;
      this.value = value;
   }

   @Override
   public final void run() {
      switch(this.type) {
         case 0:
            SessionManager.handleListUpdate(this.owner, this.name, (SortedObjectList)this.value);
            return;
         default:
            SessionManager.handleMessagingContext(this.owner, this.name, (MessagingContext)this.value);
            return;
      }
   }
}
