/*
 * When run, hands the stored bitmap to CameraCaptureActivity.onImageChosen for the stored
 * activity.
 */
package com.seldezo.ui.camera;

import android.graphics.Bitmap;

public final class CaptureResultRunnable implements Runnable {
   public final CameraCaptureActivity activity;
   public final Bitmap bitmap;

   public CaptureResultRunnable(CameraCaptureActivity activity, Bitmap bitmap) {
      this.activity = activity;
      this.bitmap = bitmap;
   }

   @Override
   public final void run() {
      CameraCaptureActivity activity = this.activity;
      Bitmap bitmap = this.bitmap;

      CameraCaptureActivity.onImageChosen(activity, bitmap);
   }
}
