/*
 * Runs one of two deferred actions chosen by kind. Kind 0 restarts the session manager passed as
 * target, and any other kind restores the speaker of an audio route controller.
 */
package app.chat;

import app.core2.AudioRouteController;

public final class SwitchTask implements Runnable {
   public final int kind;
   public final Object target;

   public SwitchTask(Object content, int type) {
      this.kind = type;
      this.target = content;
   }

   @Override
   public final void run() {
      switch(this.kind) {
         case 0:
            SessionManager.restartSession((SessionManager)this.target);
            return;
         default:
            AudioRouteController.restoreSpeaker((AudioRouteController)this.target);
            return;
      }
   }
}
