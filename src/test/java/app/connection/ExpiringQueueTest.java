package app.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.util2.SortedObjectList;

/**
 * Replies to a request wait in its ExpiringQueue; RelayServer reuses one parser for every packet
 * it reads, so what is queued must not change when that parser moves on.
 */
@RunWith(RobolectricTestRunner.class)
public class ExpiringQueueTest {
    @Test
    public void queuedRepliesKeepTheirPacketAfterTheParserMovesOn() {
        byte[] two = ("LT\nct:json\nun:sn\ncid:01\nrid:0a\ncl:2\n\n{}"
                + "LT\nct:json\nun:sn\ncid:01\nrid:0b\ncl:2\n\n{}").getBytes(StandardCharsets.UTF_8);
        PacketParser parser = new PacketParser();
        parser.feed(two, 0, two.length);
        ExpiringQueue queue = new ExpiringQueue(null, "01", 0);
        queue.enqueue(new ReadContext(parser));
        assertTrue(parser.nextPacket());
        queue.enqueue(new ReadContext(parser));

        SortedObjectList replies = queue.drain();
        assertEquals(2, replies.size());
        assertEquals("0a", ((PacketParser) replies.get(0)).getRequestId());
        assertEquals("0b", ((PacketParser) replies.get(1)).getRequestId());
        assertEquals(null, queue.drain());
    }

    @Test
    public void aZeroTimeoutFallsBackToThirtySeconds() {
        ExpiringQueue queue = new ExpiringQueue(null, "01", 5000);
        queue.setTimeout(0);
        SystemClock.sleep(1000);
        assertFalse(queue.isExpired());
    }
}
