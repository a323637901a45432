package app.chat;

import android.os.SystemClock;

/**
 * Logs how long a kick that was not awaited took, once its status update is done.
 */
final class KickTimingLogger implements Runnable {
    private final long start;

    KickTimingLogger(long start) {
        this.start = start;
    }

    @Override
    public final void run() {
        Log2.logInfo("(SN) Async kicking took " + (SystemClock.elapsedRealtime() - start) + " ms");
    }
}
