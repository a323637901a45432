/*
 * Click handler chosen by kind: 0 asks the ActiveCallView target to reload, and any other kind
 * runs SignupActivity.checkUsername on the target.
 */
package app.dispatch;

import android.view.View;

import com.seldezo.ui.SignupActivity;

public final class DispatchClickListener2 implements View.OnClickListener {
   public final int kind;
   public final Object target;

   public DispatchClickListener2(Object target, int kind) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final void onClick(View view) {
      switch(this.kind) {
      case 0:
         ActiveCallView.onReloadRequested((ActiveCallView)this.target);
         return;
      default:
         // Here the target must be a SignupActivity, or the cast throws.
         SignupActivity.checkUsername((SignupActivity)this.target);
      }
   }
}
