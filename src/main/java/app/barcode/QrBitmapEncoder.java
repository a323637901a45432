/*
 * Renders a string as a square QR code Bitmap, black modules on white, using UTF-8 encoding.
 */
package app.barcode;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

public final class QrBitmapEncoder {

    /**
     * Edge length in pixels requested from the writer for both width and height.
     */
    private int size;
    private String contents;
    private boolean hasContents = false;

    public QrBitmapEncoder(final String data, int size) {
        this.contents = null;
        this.size = size;

        if (data != null && data.length() > 0) {
            this.contents = data;
        }

        // Null or empty data leaves hasContents false, which makes render return null.
        this.hasContents = this.contents != null && this.contents.length() > 0;
    }

    public final Bitmap render() throws WriterException {
        if (!hasContents) {
            return null;
        }

        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");

        MultiFormatWriter writer = new MultiFormatWriter();
        // The requested size goes to both dimensions; the pixel buffer is then sized from the
        // returned matrix.
        BitMatrix matrix = writer.encode(contents, BarcodeFormat.QR_CODE, size, size, hints);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                // Set modules become opaque black and all others opaque white.
                pixels[offset + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (bitmap != null) {
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        }
        return bitmap;
    }
}
