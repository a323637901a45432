package app.connection;

import static org.junit.Assert.assertEquals;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Supernode keep-alives: each answer is matched with the oldest snka still waiting, and the
 * round trip since it was sent is the latency that RelayServer hands to the quality monitor.
 */
@RunWith(RobolectricTestRunner.class)
public class KeepaliveTimerTest {
    @Test
    public void answersAreMatchedOldestFirst() {
        KeepaliveTimer timer = new SystemKeepaliveTimer();
        timer.sendSnka("first");
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        timer.sendSnka("second");
        ShadowSystemClock.advanceBy(Duration.ofMillis(150));

        timer.onSnkaReceived();
        assertEquals(250, timer.getLatency());
        timer.onSnkaReceived();
        assertEquals(150, timer.getLatency());
    }
}
