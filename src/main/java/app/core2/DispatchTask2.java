/*
 * Runnable that performs one of three fixed actions chosen by kind, casting target and argument to
 * the types that action expects.
 */
package app.core2;

import com.seldezo.ui.ChangePasswordActivity;
import com.seldezo.ui.ProfileActivity;

import app.profile2.ReferencedResource;

public final class DispatchTask2 implements Runnable {
   public final int kind;
   public final Object target;
   public final Object argument;

   @Override
   public final void run() {
      // Kind 0 runs the task and then calls cancelTask on the TimerManager; kind 1 shows a
      // password change error; any other value delivers a loaded profile picture.
      switch (this.kind) {
         case 0:
            TimerManager timerManager = (TimerManager)this.target;
            Runnable task = (Runnable)this.argument;
            task.run();
            timerManager.cancelTask("run on ui thread");
            break;
         case 1:
            ChangePasswordActivity.showChangeError((ChangePasswordActivity)this.target, (Integer)this.argument);
            break;
         default:
            ProfileActivity.onPictureLoaded((ProfileActivity)this.target, (ReferencedResource)this.argument);
      }
   }

   public DispatchTask2(Object target, Object argument, int kind) {
      this.kind = kind;
      this.target = target;
      this.argument = argument;
   }
}
