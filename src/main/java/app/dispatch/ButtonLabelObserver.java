/*
 * Observer whose kind picks what happens to each new string: kind 0 tells the DispatchBanner
 * target that its primary value changed, and any other kind shows the string on the Button target.
 */
package app.dispatch;

import android.widget.Button;

import androidx.lifecycle.Observer;


public final class ButtonLabelObserver implements Observer {
   public final int kind;
   public final Object target;

   public ButtonLabelObserver(Object target, int kind) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final void onChanged(Object value) {
      switch(this.kind) {
      case 0:
         DispatchBanner owner = (DispatchBanner)this.target;
         String text = (String)value;
         // The new string is not passed to the banner.
         DispatchBanner.onPrimaryChanged(owner);
         return;
      default:
         Button button = (Button)this.target;
         String label = (String)value;
         button.setText((CharSequence)label);
      }
   }
}
