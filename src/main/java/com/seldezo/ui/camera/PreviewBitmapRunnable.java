/*
 * When run, shows the bitmap in CameraPreviewActivity unless it is already the activity's current
 * bitmap.
 */
package com.seldezo.ui.camera;

import android.graphics.Bitmap;

public final class PreviewBitmapRunnable implements Runnable {
   public final CameraPreviewActivity activity;
   public final Bitmap bitmap;

   public PreviewBitmapRunnable(CameraPreviewActivity activity, Bitmap bitmap) {
      this.activity = activity;
      this.bitmap = bitmap;
   }

   @Override
   public final void run() {
      CameraPreviewActivity activity = this.activity;
      Bitmap bitmap = this.bitmap;

      // This is a reference comparison, so an equal but different Bitmap object is still shown.
      if (CameraPreviewActivity.getBitmap(activity) != bitmap) {
         CameraPreviewActivity.showPickedBitmap(activity, bitmap);
      }
   }
}
