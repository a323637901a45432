/*
 * Observer bound to a queue view, its model and two image buttons; each change calls
 * DispatchQueueView.onQueueChanged with these four.
 */
package app.dispatch;

import android.widget.ImageButton;

import androidx.lifecycle.Observer;

public final class ButtonPairStateObserver implements Observer {
   public final DispatchCallViewModel model;
   public final DispatchQueueView owner;
   public final ImageButton firstButton;
   public final ImageButton secondButton;

   public ButtonPairStateObserver(DispatchQueueView owner, DispatchCallViewModel model, ImageButton firstButton, ImageButton secondButton) {
      this.owner = owner;
      this.model = model;
      this.firstButton = firstButton;
      this.secondButton = secondButton;
   }

   @Override
   public final void onChanged(Object value) {
      DispatchQueueView owner = this.owner;
      DispatchCallViewModel model = this.model;
      ImageButton firstButton = this.firstButton;
      ImageButton secondButton = this.secondButton;
      Boolean state = (Boolean)value;
      // The Boolean value is cast but not passed on; a non-null value of another type throws
      // ClassCastException at the cast.
      DispatchQueueView.onQueueChanged(owner, model, firstButton, secondButton);
   }
}
