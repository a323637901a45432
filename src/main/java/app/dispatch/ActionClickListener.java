/*
 * Click handler that picks its action by kind: 0 asks the ActiveCallView target to retry, and any
 * other kind applies the SoundSetting target.
 */
package app.dispatch;

import android.view.View;

import app.caldalor.SoundSetting;

public final class ActionClickListener implements View.OnClickListener {
   public final int kind;
   public final Object target;

   public ActionClickListener(Object target, int kind) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final void onClick(View view) {
      switch(this.kind) {
      case 0:
         ActiveCallView.onRetryRequested((ActiveCallView)this.target);
         return;
      default:
         SoundSetting setting = (SoundSetting)this.target;
         // A null setting makes the click do nothing.
         if (setting != null) {
            setting.apply();
         }
      }
   }
}
