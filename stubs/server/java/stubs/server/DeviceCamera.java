/*
 * Stand-in of the device's camera, a Robolectric shadow of android.hardware.Camera over Robolectric's
 * own (which sends no preview frame and takes an empty picture): once its preview starts it hands
 * the preview callback a frame, and a picture it takes is a JPEG of its picture size, one grey, as
 * a camera hands them over on the main thread. A test names it in its @Config.
 */
package stubs.server;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {
    @RealObject
    private Camera camera;
    private Camera.PreviewCallback preview;

    @Implementation
    @Override
    protected void setPreviewCallback(Camera.PreviewCallback callback) {
        super.setPreviewCallback(callback);
        preview = callback;
    }

    @Implementation
    @Override
    protected void startPreview() {
        super.startPreview();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21: a luminance byte a pixel, then half as many chroma bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        new Handler(Looper.getMainLooper()).post(() -> {
            if (preview != null) {
                preview.onPreviewFrame(frame, camera);
            }
        });
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        Camera.Size size = camera.getParameters().getPictureSize();
        BufferedImage picture = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = picture.createGraphics();
        g.setColor(Color.GRAY);
        g.fillRect(0, 0, size.width, size.height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(picture, "jpg", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (shutter != null) {
                shutter.onShutter();
            }
            if (jpeg != null) {
                jpeg.onPictureTaken(out.toByteArray(), camera);
            }
        });
    }
}
