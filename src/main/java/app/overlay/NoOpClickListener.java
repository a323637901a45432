/*
 * Shared do-nothing dialog click listener; the private constructor keeps instance as the only one.
 */
package app.overlay;

import android.content.DialogInterface;

public final class NoOpClickListener implements DialogInterface.OnClickListener {
   public static final NoOpClickListener instance = new NoOpClickListener();

   private NoOpClickListener() {
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
   }
}
