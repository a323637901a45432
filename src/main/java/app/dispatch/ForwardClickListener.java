/*
 * Click handler that asks its ActiveCallView owner to join, whichever view was clicked.
 */
package app.dispatch;

import android.view.View;

public final class ForwardClickListener implements View.OnClickListener {
   public final ActiveCallView owner;

   public ForwardClickListener(ActiveCallView owner) {
      this.owner = owner;
   }

   @Override
   public final void onClick(View view) {
      ActiveCallView.onJoinRequested(this.owner);
   }
}
