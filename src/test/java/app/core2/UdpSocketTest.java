package app.core2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.connection.PacketBuffer;
import app.connection.PacketStream;
import app.ui.ProxyEndpoint;

/**
 * RelayServer's datagram path: a packet written through one PacketStream arrives at another with
 * the sender's port, and the listening socket reports its own endpoint.
 */
@RunWith(RobolectricTestRunner.class)
public class UdpSocketTest {
    @Test
    public void datagramArrivesWithItsSender() {
        PacketStream a = new UdpSocket();
        PacketStream b = new UdpSocket();
        try {
            assertTrue(a.canSend(0));
            assertTrue(b.canSend(0));
            a.setDestination(new ProxyEndpoint("127.0.0.1", b.getLocalPort()));
            byte[] data = "RL1234".getBytes(StandardCharsets.US_ASCII);
            assertTrue(a.writeBytes(data, 0, data.length));

            PacketBuffer got = b.readPacket();
            byte[] copy = new byte[got.getLength()];
            System.arraycopy(got.getData(), got.getOffset(), copy, 0, got.getLength());
            assertArrayEquals(data, copy);
            assertEquals(a.getLocalPort(), got.getPacket().getPort());
            assertEquals(b.getLocalPort(), b.getLocalEndpoint().getPort());
        } finally {
            a.close();
            b.close();
        }
        assertFalse(a.isOpen());
    }

    /** A destination whose name does not resolve replaces the earlier one: nothing is sent. */
    @Test
    public void unresolvedDestinationSendsNothing() {
        PacketStream a = new UdpSocket();
        PacketStream b = new UdpSocket();
        try {
            assertTrue(a.canSend(0));
            assertTrue(b.canSend(0));
            a.setDestination(new ProxyEndpoint("127.0.0.1", b.getLocalPort()));
            a.setDestination(new ProxyEndpoint("relay.invalid", b.getLocalPort()));
            byte[] data = "RL1234".getBytes(StandardCharsets.US_ASCII);
            assertFalse(a.writeBytes(data, 0, data.length));
        } finally {
            a.close();
            b.close();
        }
    }
}
