/*
 * Runnable that defers one of four two-argument calls chosen by type. The calls are a name update
 * on SessionManager, an audio route update that carries a Runnable, a GPS-unavailable log for a
 * fallback tracker, and a contact refresh on a details screen.
 */
package app.chat;

import app.contacts.model.Contact;
import app.core2.AudioRouteController;
import app.location.FallbackLocationTracker;
import app.location.TrackerLocationListener;
import com.seldezo.ui.DetailsScreen;

public final class QuadCallTask implements Runnable {
   public final int type;
   public final Object first;
   public final Object second;

   public QuadCallTask(Object first, Object second, int type) {
      this.type = type;
      this.first = first;
      this.second = second;
   }

   @Override
   public final void run() {
      switch(this.type) {
         case 0:
            SessionManager.onNameUpdate((SessionManager)this.first, (String)this.second);
            return;
         case 1:
            AudioRouteController.runAudioUpdate((AudioRouteController)this.first, (Runnable)this.second);
            return;
         case 2:
            TrackerLocationListener.logGpsUnavailable((FallbackLocationTracker)this.first, (String)this.second);
            return;
         // Every type above 2 lands here, so first and second must then be a DetailsScreen and a
         // Contact.
         default:
            DetailsScreen.updateContact((DetailsScreen)this.first, (Contact)this.second);
            return;
      }
   }
}
