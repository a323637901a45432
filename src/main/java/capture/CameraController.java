package capture;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * One opened device camera (android.hardware.Camera) and its preview. A simulated session takes
 * its pictures from preview frames instead of the camera's own capture.
 */
public final class CameraController {
    private final Context context;
    private Camera camera;
    private boolean backCamera;
    private boolean simulated;
    private int displayOrientation;

    public CameraController(Context context) {
        this.context = context;
    }

    /**
     * Opens the front or back camera (the first one if the device has only one) and shows its
     * preview on the holder's surface.
     */
    public void open(Activity activity, SurfaceHolder holder, boolean front, boolean simulated) throws IOException {
        int wanted = front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        int id = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == wanted) {
                id = i;
                break;
            }
        }
        Camera.getCameraInfo(id, info);
        camera = Camera.open(id);
        backCamera = info.facing == Camera.CameraInfo.CAMERA_FACING_BACK;
        this.simulated = simulated;
        int degrees;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
            default: degrees = 0;
        }
        // The front camera's preview is mirrored, so its rotation is counted the other way.
        displayOrientation = backCamera ? (info.orientation - degrees + 360) % 360 : (360 - (info.orientation + degrees) % 360) % 360;
        camera.setPreviewDisplay(holder);
    }

    public Camera getCamera() {
        return camera;
    }

    public void startPreview() {
        if (camera != null) {
            camera.setDisplayOrientation(displayOrientation);
            camera.startPreview();
        }
    }

    public void release() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public boolean isBackCamera() {
        return backCamera;
    }

    public int getDisplayOrientation() {
        return displayOrientation;
    }

    public boolean isSimulated() {
        return simulated;
    }

    // Preview frames are kept only where a picture is made from them.
    public boolean needsPreviewFrames() {
        return simulated;
    }

    // A fixed or infinity focus cannot be moved by a tap.
    public boolean isFocusLocked() {
        if (camera == null) {
            return true;
        }
        String mode = camera.getParameters().getFocusMode();
        return Camera.Parameters.FOCUS_MODE_FIXED.equals(mode) || Camera.Parameters.FOCUS_MODE_INFINITY.equals(mode);
    }

    /** Focuses once; the handler gets the message when focusing ends. */
    public void requestAutoFocus(Handler handler, int message) {
        if (camera != null) {
            camera.autoFocus((success, focused) -> handler.sendEmptyMessage(message));
        }
    }

    /** False when the camera cannot detect faces. */
    public boolean startFaceDetection(Camera.FaceDetectionListener listener) {
        if (camera == null) {
            return false;
        }
        try {
            camera.setFaceDetectionListener(listener);
            camera.startFaceDetection();
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
