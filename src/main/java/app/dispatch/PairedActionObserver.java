/*
 * Observer that, on each Boolean change, calls DispatchBanner.onStateChanged with the banner and
 * CallViewModel it was built with; the value itself is not passed.
 */
package app.dispatch;

import androidx.lifecycle.Observer;

public final class PairedActionObserver implements Observer {
   public final CallViewModel helper;
   public final DispatchBanner owner;

   public PairedActionObserver(DispatchBanner owner, CallViewModel helper) {
      this.owner = owner;
      this.helper = helper;
   }

   @Override
   public final void onChanged(Object value) {
      DispatchBanner owner = this.owner;
      CallViewModel helper = this.helper;
      Boolean state = (Boolean)value;
      DispatchBanner.onStateChanged(owner, helper);
   }
}
