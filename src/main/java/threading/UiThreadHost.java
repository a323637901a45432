package threading;

import android.os.Message;

/**
 * An object that takes messages from its CameraHandler and runs work on the main thread.
 */
public interface UiThreadHost {
    void handleMessage(Message msg);

    void runOnUiThread(Runnable r);
}
