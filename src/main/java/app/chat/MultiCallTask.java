/*
 * Runnable that holds three untyped arguments and dispatches on type. Type 0 cancels the task of
 * every listed login endpoint and then wakes a Signal. Type 1 forwards two strings to
 * SessionManager.handleStringPair. Any other type forwards two strings to
 * BleButtonManager.handleButtonEvent.
 */
package app.chat;

import app.core.Signal;
import app.core2.BleButtonManager;
import app.login.Endpoint;
import app.ui.Logger;

import java.util.List;

public final class MultiCallTask implements Runnable {
   public final int type;
   public final Object first;
   public final Object second;
   public final Object third;

   public MultiCallTask(Object first, Object second, Object third, int type) {
      this.type = type;
      this.first = first;
      this.second = second;
      this.third = third;
   }

   @Override
   public final void run() {
      switch(this.type) {
         case 0: {
            Logger logger = (Logger)this.first;
            List endpoints = (List)this.second;
            Signal done = (Signal)this.third;
            logger.warn("(LOGIN) Cancelling all endpoints because main cancellation trigger fired");
            for(Endpoint endpoint : (List<Endpoint>)endpoints) {
               endpoint.getTask().cancel();
            }

            // The signal is set only after the loop, so anything waiting on it wakes once every
            // endpoint's task has been cancelled.
            done.setAndWake();
            return;
         }
         case 1:
            SessionManager.handleStringPair((SessionManager)this.first, (String)this.second, (String)this.third);
            return;
         default:
            BleButtonManager.handleButtonEvent((BleButtonManager)this.first, (String)this.second, (String)this.third);
            return;
      }
   }
}
