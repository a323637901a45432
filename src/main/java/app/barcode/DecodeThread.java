/*
 * Runs a looper thread that owns the DecodeHandler. The handler is configured to read only QR
 * codes as UTF-8 and to report candidate points to the given callback.
 */
package app.barcode;

import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ResultPointCallback;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.concurrent.CountDownLatch;

final class DecodeThread extends Thread {

    private final CaptureHost host;
    private final EnumMap hints;
    private final CountDownLatch handlerReady;
    private Handler handler;

    DecodeThread(CaptureHost host, ResultPointCallback resultPointCallback) {
        super("decoder thread");
        this.host = host;
        this.handlerReady = new CountDownLatch(1);
        this.hints = new EnumMap(DecodeHintType.class);
        this.hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
        this.hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        this.hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, resultPointCallback);
    }

    /**
     * Blocks until run has created the handler; if interrupted while waiting it may return null.
     */
    Handler getHandler() {
        try {
            handlerReady.await();
        } catch (InterruptedException ie) {
            // continue
        }
        return handler;
    }

    @Override
    public void run() {
        Looper.prepare();
        handler = new DecodeHandler(host, hints);
        // Counted down only after the handler is assigned, so waiters in getHandler see it set.
        handlerReady.countDown();
        Looper.loop();
    }
}
