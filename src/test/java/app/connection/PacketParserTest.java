package app.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;

import org.junit.Test;

import app.ui.ProxyEndpoint;

/**
 * Frames are written here byte for byte as MessageEncoder and Session write them.
 */
public class PacketParserTest {
    private static byte[] frame(String header, byte[] body) {
        byte[] head = header.getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[head.length + body.length];
        System.arraycopy(head, 0, out, 0, head.length);
        System.arraycopy(body, 0, out, head.length, body.length);
        return out;
    }

    private static byte[] join(byte[] a, byte[] b) {
        return frame(new String(a, StandardCharsets.ISO_8859_1), b);
    }

    @Test
    public void readsAJsonReplyFedByteByByteWithoutReadingPastIt() {
        byte[] body = "{\"mkey\":\"k\"}".getBytes(StandardCharsets.UTF_8);
        byte[] reply = frame("LT\nct:json\nun:sn\ncid:0000000a\nrid:0000000b\ncl:" + body.length + "\n\n", body);
        byte[] stream = join(reply, "LT\nct:snka\ncl:0\n\n".getBytes(StandardCharsets.UTF_8));
        PacketParser parser = new PacketParser();
        int offset = 0;
        // A TCP read asks for at most remaining() bytes, so the next packet stays in the stream.
        while (!parser.isReady()) {
            int n = parser.remaining();
            assertTrue(n > 0);
            parser.feed(stream, offset, n);
            offset += n;
        }
        assertEquals(reply.length, offset);
        assertEquals(0, parser.remaining());
        assertEquals(0, parser.getPacketType());
        assertEquals("{\"mkey\":\"k\"}", parser.getBodyString());
        assertEquals("0000000a", parser.getClientId());
        assertEquals("0000000b", parser.getRequestId());
        assertEquals("sn", parser.getUserName());
    }

    @Test
    public void splitsSeveralPacketsOfOneReadAndKeepsAPartialOne() {
        byte[] confirm = "LT\nct:confirm\ncid:01\nrid:02\ncl:0\n\n".getBytes(StandardCharsets.UTF_8);
        byte[] snka = "LT\nct:snka\nun:sn\ncl:0\n\n".getBytes(StandardCharsets.UTF_8);
        byte[] audio = frame("LT\nto:n\nct:a\nmid:7\npid:3\ndur:60\ncl:2\n\n", new byte[]{5, 6});
        byte[] all = join(join(confirm, snka), audio);
        PacketParser parser = new PacketParser();
        parser.feed(all, 0, all.length - 1);
        assertEquals(2, parser.getPacketType());
        PacketParser copy = parser.copy();
        assertTrue(parser.nextPacket());
        assertEquals(3, parser.getPacketType());
        assertEquals(2, copy.getPacketType());
        assertEquals("02", copy.getRequestId());
        assertFalse(parser.nextPacket());
        parser.feed(all, all.length - 1, 1);
        assertTrue(parser.isReady());
        assertEquals(1, parser.getPacketType());
        assertEquals(7, parser.getMessageId());
        assertEquals(3, parser.getPacketId());
        assertArrayEquals(new byte[]{5, 6}, parser.getBodyBytes());
    }

    @Test
    public void inflatesABodyWithIcl() {
        byte[] json = "{\"cmd\":\"text_message\",\"text\":\"hello hello hello\"}".getBytes(StandardCharsets.UTF_8);
        Deflater deflater = new Deflater();
        deflater.setInput(json);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[256];
        while (!deflater.finished()) {
            out.write(chunk, 0, deflater.deflate(chunk));
        }
        byte[] packed = out.toByteArray();
        byte[] f = frame("LT\nct:json\nun:a\nicl:" + json.length + "\ncl:" + packed.length + "\n\n", packed);
        PacketParser parser = new PacketParser();
        parser.feed(f, 0, f.length);
        assertEquals(new String(json, StandardCharsets.UTF_8), parser.getBodyString());
    }

    @Test
    public void readsDatagramsThatAreNotFrames() {
        // Session's voice datagram: length 2, message id 0x01020304, packet id 0x0506, little-endian.
        byte[] voice = {2, 0, 4, 3, 2, 1, 6, 5, 9, 9};
        PacketParser parser = new PacketParser();
        parser.feed(voice, 0, voice.length);
        assertEquals(1, parser.getPacketType());
        assertEquals(0x01020304, parser.getMessageId());
        assertEquals(0x0506, parser.getPacketId());

        PacketParser al = new PacketParser();
        al.feed("AL ".getBytes(StandardCharsets.US_ASCII), 0, 3);
        assertEquals(4, al.getPacketType());

        PacketParser bad = new PacketParser();
        byte[] wrongLength = {9, 0, 0, 0, 0, 0, 0, 0, 1};
        bad.feed(wrongLength, 0, wrongLength.length);
        assertTrue(bad.isError());
        assertEquals(-1, bad.remaining());

        PacketParser unknown = new PacketParser();
        byte[] f = "LT\nct:zz\ncl:0\n\n".getBytes(StandardCharsets.UTF_8);
        unknown.feed(f, 0, f.length);
        assertTrue(unknown.isError());
    }

    @Test
    public void anAlNoticeKeepsThePacketAfterIt() {
        byte[] snka = "LT\nct:snka\nun:sn\ncl:0\n\n".getBytes(StandardCharsets.UTF_8);
        byte[] all = join("AL ".getBytes(StandardCharsets.US_ASCII), snka);
        PacketParser parser = new PacketParser();
        parser.feed(all, 0, all.length);
        assertEquals(4, parser.getPacketType());
        assertTrue(parser.nextPacket());
        assertEquals(3, parser.getPacketType());
    }

    @Test
    public void aQueuedDatagramIsParsedWithItsSenderKeptApartFromThePeer() {
        // RelayServer queues each datagram as a ReadContext over a PacketBuffer, then reads it.
        byte[] confirm = "LT\nct:confirm\ncid:0a\nrid:0b\ncl:0\n\n".getBytes(StandardCharsets.UTF_8);
        byte[] datagram = join(new byte[]{0, 0, 0}, confirm);
        ProxyEndpoint sender = new ProxyEndpoint("localhost:5000", false);
        ReadContext context = new ReadContext(new PacketBuffer(datagram, 3, confirm.length, sender));
        assertFalse(context.isTcp());
        assertEquals(2, context.getParser().getPacketType());
        assertEquals("0b", context.getParser().getRequestId());
        context.setEndpoint(null);
        assertEquals(null, context.getPeerEndpoint());
        assertEquals(sender, context.getSenderEndpoint());
    }
}
