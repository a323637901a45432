/*
 * Runs one of three calls chosen by kind, casting target and the two arguments to that call's
 * parameter types. Kind 0 removes an administrator through SessionManager, kind 1 joins a user
 * chat with a listener, and any other kind passes a scheduled alarm and its intent to the timer
 * manager. A target or argument of the wrong type for the kind fails with ClassCastException when
 * run.
 */
package app.chat;

import android.content.Intent;

import app.background.ScheduledAlarm;
import app.channel.ChatUser;
import app.core2.TimerManager;

public final class ArgsTask implements Runnable {
   public final int kind;
   public final Object target;
   public final Object firstArg;
   public final Object secondArg;

   public ArgsTask(Object target, Object firstArg, Object secondArg, int kind) {
      this.kind = kind;
      this.target = target;
      this.firstArg = firstArg;
      this.secondArg = secondArg;
   }

   @Override
   public final void run() {
      switch(this.kind) {
         case 0:
            SessionManager.removeAdministrator((SessionManager)this.target, (String)this.firstArg, (String)this.secondArg);
            return;
         case 1:
            SessionManager.joinUserChat((SessionManager)this.target, (ChatUser)this.firstArg, (SupernodeListener)this.secondArg);
            return;
         default:
            TimerManager.handleTimerIntent((TimerManager)this.target, (ScheduledAlarm)this.firstArg, (Intent)this.secondArg);
            return;
      }
   }
}
