/*
 * Callbacks the capture handlers need: the viewfinder, the camera controller, the handler that
 * receives results, and where decoded results go.
 */
package app.barcode;

import android.graphics.Bitmap;
import android.os.Handler;

import camera.CameraController;

import com.google.zxing.Result;
import com.seldezo.ui.qrcode.ViewfinderView;

public interface CaptureHost {
    ViewfinderView getViewfinder();
    CameraController getCaptureController();
    Handler getHandler();
    void handleDecode(Result rawResult, Bitmap barcode);
}
