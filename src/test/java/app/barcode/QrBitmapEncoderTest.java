package app.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** QR render: the bitmap the app draws for a link decodes back to the same text. */
@RunWith(RobolectricTestRunner.class)
public class QrBitmapEncoderTest {

    @Test
    public void renderedCodeDecodesToItsText() throws Exception {
        String link = "https://walkie.example/join?c=Night shift \u00e9quipe";
        Bitmap bitmap = new QrBitmapEncoder(link, 300).render();
        assertEquals(300, bitmap.getWidth());

        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
        assertEquals(link, result.getText());
    }

    @Test
    public void noTextRendersNothing() throws Exception {
        assertNull(new QrBitmapEncoder(null, 300).render());
        assertNull(new QrBitmapEncoder("", 300).render());
    }
}
