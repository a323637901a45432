/*
 * Decodes camera preview frames into QR results on the decode thread and reports back to the
 * host's handler. Each message 2 carries the frame bytes, with the width in arg1 and the height in
 * arg2. The frame is decoded as-is, then inverted if that fails. The outcome is sent as message 4
 * with the cropped bitmap, or as message 3 without one. Message 5 stops all further handling and
 * ends the thread's looper.
 */
package app.barcode;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.InvertedLuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Map;

final class DecodeHandler extends Handler {

    private final CaptureHost host;
    private final MultiFormatReader decoder;
    private boolean active = true;

    DecodeHandler(CaptureHost captureActivity, Map<DecodeHintType, Object> hints) {
        // Binds to the looper of the constructing thread, which DecodeThread.run prepares first,
        // so decoding runs off the caller's thread.
        super(Looper.myLooper());
        this.decoder = new MultiFormatReader();
        this.decoder.setHints(hints);
        this.host = captureActivity;
    }

    @Override
    public void handleMessage(Message message) {
        // Once message 5 has been handled, any frames still queued are dropped.
        if (!active) {
            return;
        }

        switch (message.what) {
            case 2:
                final byte[] data = (byte[]) message.obj;
                final int width = message.arg1;
                final int height = message.arg2;
                Result rawResult = null;
                PlanarYuvSource source = host.getCaptureController().buildLuminanceSource(data, width, height);
                // The controller may give no source; then neither attempt runs and message 3 is
                // sent.
                if (source != null) {
                    BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
                    try {
                        rawResult = decoder.decodeWithState(bitmap);
                    } catch (ReaderException re) {
                        // continue
                    } finally {
                        // Resets the reader after every attempt, success or failure, so the next
                        // frame starts fresh.
                        decoder.reset();
                    }
                }

                // Retry with the inverted image.
                if (rawResult == null && source != null) {
                    // The inverted source flips each luminance byte, so a code with reversed
                    // colors can still decode.
                    final InvertedLuminanceSource invertedSource = new InvertedLuminanceSource(source);
                    BinaryBitmap invertedBitmap = new BinaryBitmap(new HybridBinarizer(invertedSource));
                    try {
                        rawResult = decoder.decodeWithState(invertedBitmap);
                    } catch (ReaderException re) {
                        // continue
                    } finally {
                        decoder.reset();
                    }
                }

                // Report the result to the capture handler.
                Handler handler = host.getHandler();
                if (rawResult != null) {
                    if (handler != null) {
                        Message m = Message.obtain(handler, 4, rawResult);
                        Bundle bundle = new Bundle();
                        // source is non-null here because a result can only come from decoding it.
                        Bitmap bitmap_bitmap = source.toBitmap();
                        bundle.putParcelable("barcode_bitmap", bitmap_bitmap);
                        m.setData(bundle);
                        m.sendToTarget();
                    }
                } else {
                    if (handler != null) {
                        Message.obtain(handler, 3).sendToTarget();
                    }
                }
                break;
            case 5:
                active = false;
                Looper loop = Looper.myLooper();
                if (loop != null) {
                    // Quitting ends Looper.loop in DecodeThread.run, so the thread exits.
                    loop.quit();
                }
                break;
        }
    }
}
