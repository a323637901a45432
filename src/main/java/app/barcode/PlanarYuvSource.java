/*
 * Exposes a cropped window of a luminance plane to ZXing, row by row or as one matrix, and renders
 * that window as a grayscale Bitmap. The crop is given by left and top, plus the width and height
 * passed to the superclass. Every read offsets into the full-width data by dataWidth per row.
 */
package app.barcode;

import android.graphics.Bitmap;

import com.google.zxing.LuminanceSource;

import app.util2.ListUtils;

public final class PlanarYuvSource extends LuminanceSource {
    private final byte[] data;
    private final int dataWidth;
    private final int dataHeight;
    private final int left;
    private final int top;

    public PlanarYuvSource(byte[] data, int dataWidth, int dataHeight, int left, int top,
            int width, int height) {
        super(width, height);
        // Rejects crops that run past the right or bottom edge of the data.
        if (left + width > dataWidth || top + height > dataHeight) {
            throw new IllegalArgumentException("Crop rectangle does not fit within image data.");
        }
        this.data = data;
        this.dataWidth = dataWidth;
        this.dataHeight = dataHeight;
        this.left = left;
        this.top = top;
    }

    @Override
    public final byte[] getMatrix() {
        int width = getWidth();
        int height = getHeight();

        // If the caller asks for the entire underlying image, save the copy and give them the
        // original data.
        if (width == dataWidth && height == dataHeight) {
            // The backing array itself is returned, so changes to it change this source.
            return data;
        }

        int area = width * height;
        byte[] matrix = ListUtils.newByteArray(area);
        // Start of the crop; for example top 10, left 20 and dataWidth 640 give 6420.
        int inputOffset = top * dataWidth + left;

        // If the width matches the full width of the underlying data, perform a single copy.
        if (width == dataWidth) {
            // A full-width crop must have left 0, so its rows are contiguous in data.
            System.arraycopy(data, inputOffset, matrix, 0, area);
            return matrix;
        }

        // Otherwise copy one cropped row at a time.
        byte[] yuv = data;
        for (int y = 0; y < height; y++) {
            int outputOffset = y * width;
            System.arraycopy(yuv, inputOffset, matrix, outputOffset, width);
            inputOffset += dataWidth;
        }
        return matrix;
    }

    @Override
    public final byte[] getRow(int y, byte[] row) {
        if (y < 0 || y >= getHeight()) {
            throw new IllegalArgumentException("Requested row is outside the image: " + y);
        }
        int width = getWidth();
        // The caller's row buffer is reused when it is large enough; otherwise a new one is
        // returned.
        if (row == null || row.length < width) {
            row = ListUtils.newByteArray(width);
        }
        // Row 3 with top 10, left 20 and dataWidth 640 starts at 13 * 640 + 20 = 8340.
        int offset = (y + top) * dataWidth + left;
        System.arraycopy(data, offset, row, 0, width);
        return row;
    }

    public final Bitmap toBitmap() {
        int width = getWidth();
        int height = getHeight();
        int[] pixels = new int[width * height];

        int dataOffset = top * dataWidth + left;

        for (int h = 0; h < height; h++) {
            int offset = h * width;
            // A gray byte of 0x80 becomes 0x808080, giving the pixel 0xff808080.
            for (int w = 0; w < width; w++) {
                // 0xff000000 is alpha
                // 0x00010101 copies the gray value into the red, green and blue channels
                pixels[offset + w] = 0xff000000 | ( 0x00010101 * (data[dataOffset + w] & 0xff) );
            }

            dataOffset += dataWidth;
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
