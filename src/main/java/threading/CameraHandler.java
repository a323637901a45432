package threading;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * A Handler that hands each message to its host. Without a looper it runs on the main looper.
 */
public class CameraHandler extends Handler {
    private final UiThreadHost host;
    private final boolean async;

    public CameraHandler(UiThreadHost host) {
        this(host, Looper.getMainLooper());
    }

    public CameraHandler(UiThreadHost host, Looper looper) {
        super(looper);
        this.host = host;
        this.async = false;
    }

    public CameraHandler(UiThreadHost host, boolean async) {
        super(Looper.getMainLooper());
        this.host = host;
        this.async = async;
    }

    @Override
    public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
        if (async) {
            msg.setAsynchronous(true);
        }
        return super.sendMessageAtTime(msg, uptimeMillis);
    }

    @Override
    public void handleMessage(Message msg) {
        host.handleMessage(msg);
    }
}
