/*
 * Runnable that dispatches on type. Type 0 passes a name to SessionManager.onNameEvent, and any
 * other type asks a location update callback to handle an update.
 */
package app.chat;

import app.location.PlayServicesLocationProvider;
import app.location.PlayServicesLocationProvider.LocationUpdateCallback;

public final class PairCallTask implements Runnable {
   public final int type;
   public final Object first;
   public final Object second;

   public PairCallTask(Object first, Object second, int type) {
      this.type = type;
      this.first = first;
      this.second = second;
   }

   @Override
   public final void run() {
      switch(this.type) {
         case 0:
            SessionManager.onNameEvent((SessionManager)this.first, (String)this.second);
            return;
         // The second argument is ignored on this path.
         default:
            ((LocationUpdateCallback)this.first).handleUpdate();
            return;
      }
   }
}
