package camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import androidx.annotation.Nullable;

import java.io.IOException;

import app.barcode.PlanarYuvSource;

/**
 * The back camera for QR scanning: preview on a surface, one-shot preview frames (what 2 with
 * the data and the frame size) and autofocus rounds for the decode handlers, and the centre
 * square of each frame as the area to decode.
 */
@SuppressWarnings("deprecation")
public final class CameraController {
    /** Delay between autofocus rounds. */
    private static final long AUTO_FOCUS_INTERVAL_MS = 1500L;

    /** Preview size, and the scale from preview pixels to screen pixels. */
    public static final class Configuration {
        private final Point previewSize;
        private final float cameraSize;

        Configuration(Point previewSize, float cameraSize) {
            this.previewSize = previewSize;
            this.cameraSize = cameraSize;
        }

        public Point getPreviewSize() {
            return previewSize;
        }

        public float getCameraSize() {
            return cameraSize;
        }
    }

    private final Context context;
    @Nullable private Camera camera;
    @Nullable private Configuration configuration;
    private boolean previewing;

    public CameraController(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Opens the camera on the surface. portrait turns the preview by 90 degrees; torch switches
     * the light on where the camera has one.
     */
    public synchronized void open(Activity activity, SurfaceHolder holder, boolean portrait, boolean torch) throws IOException {
        Camera c = camera;
        if (c == null) {
            c = Camera.open();
            if (c == null) {
                throw new IOException("No camera");
            }
            camera = c;
        }
        c.setPreviewDisplay(holder);
        if (portrait) {
            c.setDisplayOrientation(90);
        }
        Camera.Parameters parameters = c.getParameters();
        if (torch && parameters.getSupportedFlashModes() != null
                && parameters.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            c.setParameters(parameters);
        }
        Camera.Size size = parameters.getPreviewSize();
        Point preview = new Point(size.width, size.height);
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int shortSide = Math.max(1, Math.min(preview.x, preview.y));
        configuration = new Configuration(preview, Math.min(metrics.widthPixels, metrics.heightPixels) / (float) shortSide);
    }

    @Nullable
    public Configuration getConfiguration() {
        return configuration;
    }

    /** The decode area on screen. */
    @Nullable
    public Rect getFrame() {
        Configuration config = configuration;
        if (config == null) {
            return null;
        }
        Rect crop = cropRect(config.previewSize.x, config.previewSize.y);
        float scale = config.cameraSize;
        // The preview is shown turned to portrait, so x and y swap.
        return new Rect((int) (crop.top * scale), (int) (crop.left * scale),
                (int) (crop.bottom * scale), (int) (crop.right * scale));
    }

    public synchronized void close() {
        Camera c = camera;
        if (c != null) {
            c.release();
            camera = null;
            previewing = false;
        }
    }

    public synchronized void startPreview() {
        Camera c = camera;
        if (c != null && !previewing) {
            c.startPreview();
            previewing = true;
        }
    }

    public synchronized void stopPreview() {
        Camera c = camera;
        if (c != null && previewing) {
            c.setOneShotPreviewCallback(null);
            c.stopPreview();
            previewing = false;
        }
    }

    /** The next preview frame goes to the handler as what 2: obj the data, arg1/arg2 its size. */
    public synchronized void requestPreviewFrame(@Nullable Handler handler) {
        Camera c = camera;
        Configuration config = configuration;
        if (c == null || handler == null || config == null || !previewing) {
            return;
        }
        final Point size = config.previewSize;
        c.setOneShotPreviewCallback((data, cam) -> handler.obtainMessage(2, size.x, size.y, data).sendToTarget());
    }

    /** After an autofocus round the handler gets the given what, with the success as obj. */
    public synchronized void requestAutoFocus(@Nullable Handler handler, int what) {
        Camera c = camera;
        if (c == null || handler == null || !previewing) {
            return;
        }
        try {
            c.autoFocus((success, cam) -> handler.sendMessageDelayed(handler.obtainMessage(what, success), AUTO_FOCUS_INTERVAL_MS));
        } catch (RuntimeException e) {
            // A camera without autofocus: try again later.
            handler.sendMessageDelayed(handler.obtainMessage(what, false), AUTO_FOCUS_INTERVAL_MS);
        }
    }

    /** The centre square of a frame, as the luminance to decode. */
    @Nullable
    public PlanarYuvSource buildLuminanceSource(byte[] data, int width, int height) {
        if (data == null || width <= 0 || height <= 0 || data.length < width * height) {
            return null;
        }
        Rect crop = cropRect(width, height);
        return new PlanarYuvSource(data, width, height, crop.left, crop.top, crop.width(), crop.height());
    }

    /** Five eighths of the shorter side, centred. */
    static Rect cropRect(int width, int height) {
        int side = Math.min(width, height) * 5 / 8;
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        return new Rect(left, top, left + side, top + side);
    }
}
