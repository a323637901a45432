/*
 * Runs one of three deferred actions chosen by kind, casting target and argument to what that
 * action takes. Kind 0 hands a ConnectMessage to an OutgoingMessage's offline-task completion,
 * kind 1 logs GPS availability for a location tracker, and any other kind shows a localized
 * sign-in alert toast.
 */
package app.chat;

import com.seldezo.ui.ContactTileBinder;
import com.seldezo.ui.MainActivity;

import app.contacts.model.Contact;
import app.core2.AppState;
import app.location.FallbackLocationTracker;
import app.location.TrackerLocationListener;

public final class EventTask implements Runnable {
   public final int kind;
   public final Object target;
   public final Object argument;

   public EventTask(Object target, Object argument, int kind) {
      this.kind = kind;
      this.target = target;
      this.argument = argument;
   }

   @Override
   public final void run() {
      switch(this.kind) {
         case 0:
            ((OutgoingMessage)this.target).onOfflineTaskDone((ConnectMessage)this.argument);
            return;
         case 1:
            TrackerLocationListener.logGpsAvailable((FallbackLocationTracker)this.target, (String)this.argument);
            return;
         // The %name% placeholder is replaced with the contact's display name, or with the empty
         // fallback from getDisplayNameOrEmpty.
         default:
            ((MainActivity)this.target).showToastText(
                    AppState.getLanguageManager()
                            .getString("toast_alert_send_sign_in")
                            .replace("%name%", ContactTileBinder.getDisplayNameOrEmpty((Contact)this.argument))
            );
            return;
      }
   }
}
