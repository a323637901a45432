/*
 * Observer that calls DispatchBanner.onToggleClicked for its banner whenever the observed Boolean
 * changes; the value is not passed on.
 */
package app.dispatch;

import androidx.lifecycle.Observer;

public final class SingleActionObserver implements Observer {
   public final DispatchBanner owner;

   public SingleActionObserver(DispatchBanner owner) {
      this.owner = owner;
   }

   @Override
   public final void onChanged(Object value) {
      DispatchBanner owner = this.owner;
      Boolean state = (Boolean)value;
      DispatchBanner.onToggleClicked(owner);
   }
}
