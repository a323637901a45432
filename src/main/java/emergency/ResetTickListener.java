/*
 * Progress listener whose onProgress calls EmergencySender.onLocationTimeout for the stored owner,
 * ignoring the value. Its onComplete reports itself and the value to SyncNotifier.notifyChanged.
 */
package emergency;

import app.ui.SyncController;
import app.ui.SyncNotifier;

public final class ResetTickListener implements SyncController.ProgressListener {
   public final EmergencySender owner;

   public ResetTickListener(EmergencySender owner) {
      this.owner = owner;
   }

   @Override
   public final void onProgress(long value) {
      EmergencySender.onLocationTimeout(this.owner);
   }

   @Override
   public final void onComplete(long value) {
      SyncNotifier.notifyChanged(this, value);
   }
}
