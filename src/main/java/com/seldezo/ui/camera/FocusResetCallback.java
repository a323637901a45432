/*
 * Autofocus callback that, whatever the success flag, has its FocusController reset focus five
 * seconds later.
 */
package com.seldezo.ui.camera;

import android.hardware.Camera;

public final class FocusResetCallback implements Camera.AutoFocusCallback {
   public final FocusController controller;

   public FocusResetCallback(FocusController focusController) {
      this.controller = focusController;
   }

   @Override
   public final void onAutoFocus(boolean success, Camera camera) {
      FocusController.scheduleFocusReset(this.controller);
   }
}
