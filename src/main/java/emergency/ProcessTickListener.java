/*
 * Bridges SyncController progress callbacks. Each onProgress value goes with the stored service,
 * settings and function to EmergencyManager.onHardwareEmergencyTimeout, and onComplete passes this
 * listener and the value to SyncNotifier.notifyChanged.
 */
package emergency;

import app.controls.ButtonType;
import app.ui.SyncController;
import app.ui.SyncNotifier;

public final class ProcessTickListener implements SyncController.ProgressListener {
   public final EmergencyManager service;
   public final ButtonType settings;
   public final kotlin.jvm.functions.Function0 scheduler;

   public ProcessTickListener(EmergencyManager service, ButtonType settings, kotlin.jvm.functions.Function0 scheduler) {
      this.service = service;
      this.settings = settings;
      this.scheduler = scheduler;
   }

   @Override
   public final void onProgress(long value) {
      EmergencyManager.onHardwareEmergencyTimeout(this.service, this.settings, this.scheduler, value);
   }

   @Override
   public final void onComplete(long value) {
      SyncNotifier.notifyChanged(this, value);
   }
}
