/*
 * Runnable that defers one of two SessionManager calls, chosen by type. Type 0 handles a contact
 * action with a Contact and a ButtonOrigin. Any other value runs handleCallbacks with a Function0
 * and a Function1.
 */
package app.chat;

import app.buttons.ButtonOrigin;
import app.contacts.model.Contact;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class MixedCallTask implements Runnable {
   public final int type;
   public final SessionManager manager;
   public final String name;
   public final Object first;
   public final Object second;

   public MixedCallTask(SessionManager manager, String name, Object first, Object second, int type) {
      this.type = type;
      this.manager = manager;
      this.name = name;
      this.first = first;
      this.second = second;
   }

   @Override
   public final void run() {
      // first and second are cast according to type only when the task runs, so a mismatched pair
      // throws ClassCastException at that point rather than at construction.
      switch(this.type) {
         case 0:
            SessionManager.handleContactAction(this.manager, this.name, (Contact)this.first, (ButtonOrigin)this.second);
            return;
         default:
            SessionManager.handleCallbacks(this.manager, this.name, (Function0)this.first, (Function1)this.second);
            return;
      }
   }
}
