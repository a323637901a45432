package threading;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * A Handler that hands each message to its host. Without a looper it runs on the main looper.
 */
public class CameraHandler extends Handler {
    private final UiThreadHost host;

    public CameraHandler(UiThreadHost host) {
        this(host, Looper.getMainLooper());
    }

    public CameraHandler(UiThreadHost host, Looper looper) {
        super(looper);
        this.host = host;
    }

    public CameraHandler(UiThreadHost host, boolean async) {
        super(Looper.getMainLooper(), null, async);
        this.host = host;
    }

    @Override
    public void handleMessage(Message msg) {
        host.handleMessage(msg);
    }
}
