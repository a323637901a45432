/*
 * Handles tap-to-focus and its automatic return to default focus. focusAt sets focus and metering
 * areas in auto mode and starts autofocus. FocusResetCallback then calls scheduleFocusReset, which
 * posts a reset five seconds later through focusHandler. resetFocus clears the areas and tries
 * continuous-picture mode, falling back to auto mode with repeated requests. release nulls
 * focusHandler, which stops new resets from being scheduled and disables any that are already
 * posted.
 */
package com.seldezo.ui.camera;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

import app.chat.Log2;

import com.ibnux.banten.R;
import com.seldezo.ui.UiUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;

import capture.CameraController;
import threading.CameraHandler;
import threading.ThreadUtils;
import threading.UiThreadHost;

final class FocusController extends Handler implements UiThreadHost {
   private final CameraController cameraSession;
   private CameraHandler focusHandler;

   FocusController(CameraController capturedSession) {
      this.focusHandler = new CameraHandler(this);
      this.cameraSession = capturedSession;
   }

   public final void handleUiMessage(Message msg) {
   }

   @Override
   public final void runOnUiThread(Runnable r) {
      ThreadUtils.runOnUiThread(this, r);
   }

   /**
    * focusAreas must hold at least one area; the first area is logged outside the try block.
    */
   final void focusAt(ArrayList<Camera.Area> focusAreas, ArrayList<Camera.Area> meteringAreas) {
      Camera camera = this.cameraSession.getCamera();
      if (camera == null) {
         Log2.logError("(CAMERA) Tap to focus failure (no camera)");
      } else {
         Camera.Parameters params = UiUtils.getCameraParameters(camera);
         if (params == null) {
            Log2.logError("(CAMERA) Tap to focus failure (no params)");
         } else {
            // Any running autofocus is cancelled before the new areas take effect.
            camera.cancelAutoFocus();
            params.setFocusAreas(focusAreas);
            params.setFocusMode("auto");
            // Metering areas are set only when the camera supports at least one.
            if (params.getMaxNumMeteringAreas() > 0) {
               Log2.logInfo("(CAMERA) Tap to focus metering set");
               params.setMeteringAreas(meteringAreas);
            }

            Camera.Area area = focusAreas.get(0);
            Log2.logInfo("(CAMERA) Tap to focus at coordinate " + area.rect.centerX() + ":" + area.rect.centerY());

            try {
               camera.setParameters(params);
               Log2.logInfo("(CAMERA) Tap to focus success");
               // Drops a reset still pending from an earlier tap so it cannot undo this focus.
               if (this.focusHandler != null) {
                  this.focusHandler.removeCallbacksAndMessages(null);
               }

               camera.autoFocus(new FocusResetCallback(this));
            } catch (Throwable ex) {
               Log2.logException("(CAMERA) Tap to focus failure", ex);
               // On failure, the default focus setup is restored.
               this.resetFocus();
            }

         }
      }
   }

   final void resetFocus() {
      Camera camera = this.cameraSession.getCamera();
      if (camera != null) {
         Camera.Parameters params = UiUtils.getCameraParameters(camera);
         if (params != null) {
            try {
               // Failures here are ignored so that the focus mode fallback below still runs.
               params.setFocusAreas(null);
               params.setMeteringAreas(null);
               camera.setParameters(params);
            } catch (Exception ex) {
            }

            // Falls back from continuous focus to auto focus, then to repeated focus requests
            try {
               Class<?> clsFocusMode;
               Method mtdSetFocusMode;
               try {
                  clsFocusMode = Camera.Parameters.class;
                  mtdSetFocusMode = clsFocusMode.getMethod("setFocusMode", String.class);
                  mtdSetFocusMode.invoke(params, "continuous-picture");
                  // If the camera rejects continuous-picture, this throws and the auto branch runs
                  // instead.
                  this.cameraSession.getCamera().setParameters(params);
                  Log2.logInfo("(CAMERA) Using focus mode FOCUS_MODE_CONTINUOUS_PICTURE");
               } catch (Exception e) {
                  clsFocusMode = Camera.Parameters.class;
                  mtdSetFocusMode = clsFocusMode.getMethod("setFocusMode", String.class);
                  mtdSetFocusMode.invoke(params, "auto");
                  this.cameraSession.getCamera().setParameters(params);
                  this.cameraSession.requestAutoFocus(this, R.id.auto_focus_mode);
                  Log2.logInfo("(CAMERA) Using focus mode FOCUS_MODE_AUTO");
               }
            } catch (Exception e1) {
               // handleMessage answers what 1 by requesting autofocus again.
               this.cameraSession.requestAutoFocus(this, 1);
               Log2.logInfo("(CAMERA) Using focus mode HACKY");
            }

         }
      }
   }

   final boolean startFaceDetection(Camera.FaceDetectionListener capturedListener) {
      Log2.logInfo("(CAMERA) Use face detection for focusing");
      return this.cameraSession.startFaceDetection(capturedListener);
   }

   @Override
   public final void handleMessage(Message message) {
      // The camera is checked first because the session may no longer have one.
      if (message.what == 1 && this.cameraSession != null && this.cameraSession.getCamera() != null) {
         this.cameraSession.requestAutoFocus(this, 1);
      }

   }

   final void release() {
      this.focusHandler = null;
   }

   public static void scheduleFocusReset(FocusController controller) {
      if (controller.focusHandler != null) {
         // The runnable checks focusHandler again when it runs, so a release during the
         // five-second wait cancels the reset.
         controller.focusHandler.postDelayed(() -> {
            if (controller.focusHandler != null) {
                if (controller.cameraSession != null) {
                     Camera camera = controller.cameraSession.getCamera();
                     if (camera != null) {
                          camera.cancelAutoFocus();
                          controller.resetFocus();
                     }
               }
            }
         }, 5000L);
      }
   }
}
