package threading;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work for a UiThreadHost on the main thread: at once when called there, else posted.
 */
public final class ThreadUtils {
    private static Handler mainHandler;

    private ThreadUtils() {
    }

    public static void runOnUiThread(UiThreadHost host, Runnable r) {
        if (r == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
            return;
        }
        synchronized (ThreadUtils.class) {
            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
        }
        mainHandler.post(r);
    }
}
