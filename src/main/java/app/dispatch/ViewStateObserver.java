/*
 * Observer that, on each change, calls DispatchQueueView.onCurrentViewChanged with the owner,
 * model and view it captured.
 */
package app.dispatch;

import android.view.View;

import androidx.lifecycle.Observer;

public final class ViewStateObserver implements Observer {
   public final DispatchCallViewModel model;
   public final DispatchQueueView owner;
   public final View view;

   public ViewStateObserver(DispatchQueueView owner, DispatchCallViewModel model, View view) {
      this.owner = owner;
      this.model = model;
      this.view = view;
   }

   @Override
   public final void onChanged(Object value) {
      DispatchQueueView owner = this.owner;
      DispatchCallViewModel model = this.model;
      View view = this.view;
      // The value is cast to Boolean but not forwarded, so a non-null value of another type throws
      // at the cast.
      Boolean state = (Boolean)value;
      DispatchQueueView.onCurrentViewChanged(owner, model, view);
   }
}
