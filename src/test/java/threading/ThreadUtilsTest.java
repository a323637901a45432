package threading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** UI-thread work of a host: messages reach the host, runnables run on the main thread. */
@RunWith(RobolectricTestRunner.class)
public class ThreadUtilsTest {

    private final List<String> log = new ArrayList<>();
    private final UiThreadHost host = new UiThreadHost() {
        @Override
        public void handleMessage(Message msg) {
            log.add("msg " + msg.what);
        }

        @Override
        public void runOnUiThread(Runnable r) {
            ThreadUtils.runOnUiThread(this, r);
        }
    };

    @Test
    public void handlerHandsMessagesToItsHost() {
        CameraHandler handler = new CameraHandler(host);
        handler.sendMessage(handler.obtainMessage(2));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("msg 2", log.get(0));
    }

    @Test
    public void runsAtOnceOnTheMainThreadAndPostsFromOthers() throws Exception {
        host.runOnUiThread(() -> log.add("main " + (Looper.myLooper() == Looper.getMainLooper())));
        assertEquals("main true", log.get(0));

        Thread worker = new Thread(() -> host.runOnUiThread(() -> log.add("posted " + (Looper.myLooper() == Looper.getMainLooper()))));
        worker.start();
        worker.join();
        assertEquals(1, log.size());
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(log.contains("posted true"));
    }
}
