package app.connection;

import androidx.annotation.Nullable;

import app.crypto.Key;
import app.util2.BooleanHolder;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.zip.Inflater;

/**
 * Reads the packets that MessageEncoder and Session write, from a TCP stream or a datagram:
 * "LT\n", "key:value" header lines, a blank line, then cl bytes of body (inflated when icl is
 * given); a datagram of voice data with its 8-byte little-endian header (length, message id,
 * packet id); or "AL " (the contact list changed). Bytes are fed in any pieces; the current
 * packet is the first complete one, and nextPacket moves on to the next.
 *
 * Packet types: 0 JSON command, 1 binary data, 2 delivery confirmation, 3 keep-alive reply
 * (snka), 4 contact list changed, 5 link test (clka).
 */
public final class PacketParser {
    /**
     * Told when bytes arrive on the stream that readPacket reads.
     */
    public interface ProgressListener {
        void onProgress();
    }

    private static final byte[] LT = {'L', 'T', '\n'};
    private static final int MAX_HEADER = 65536;

    private byte[] buffer = new byte[0];
    private int length;

    // The current packet.
    private boolean ready;
    private boolean error;
    private int consumed;
    private int packetType = -1;
    private final HashMap<String, String> headers = new HashMap<>();
    private String rawHeader;
    private byte[] body;
    private int messageId;
    private int packetId;

    public PacketParser() {
    }

    /**
     * Reads from the stream until a packet is complete. False at the end of the stream or on a
     * malformed packet.
     */
    public static boolean readPacket(MessageStream stream, PacketParser parser, int unused, boolean wait,
                                     @Nullable BooleanHolder active, @Nullable Object tag,
                                     @Nullable ProgressListener listener) {
        if (stream == null || parser == null) {
            return false;
        }
        byte[] chunk = new byte[8192];
        while (!parser.isReady()) {
            if (parser.isError()) {
                return false;
            }
            int n = stream.read(chunk, 0, chunk.length);
            if (n < 0) {
                return false;
            }
            if (n == 0) {
                if (!wait) {
                    return false;
                }
                Thread.yield();
                continue;
            }
            if (active != null) {
                active.setFlag(true);
            }
            if (listener != null) {
                listener.onProgress();
            }
            parser.feed(chunk, 0, n);
        }
        return true;
    }

    public synchronized void feed(byte[] data, int offset, int count) {
        if (data == null || count <= 0) {
            return;
        }
        if (length + count > buffer.length) {
            byte[] grown = new byte[Math.max(length + count, buffer.length * 2)];
            System.arraycopy(buffer, 0, grown, 0, length);
            buffer = grown;
        }
        System.arraycopy(data, offset, buffer, length, count);
        length += count;
        if (!ready && !error) {
            parse();
        }
    }

    /**
     * How many more bytes the current packet needs: 1 while the header is read (so a stream is
     * never read past the packet), the rest of the body after it, 0 when the packet is complete,
     * -1 after an error.
     */
    public synchronized int remaining() {
        if (error) {
            return -1;
        }
        if (ready) {
            return 0;
        }
        int headerEnd = findHeaderEnd();
        if (headerEnd < 0) {
            return 1;
        }
        int cl = parseInt(readHeaderLines(headerEnd).get("cl"), 0);
        return Math.max(1, headerEnd + cl - length);
    }

    public synchronized boolean isReady() {
        return ready;
    }

    public synchronized boolean isError() {
        return error;
    }

    /**
     * Drops the current packet and parses the next one from the bytes already fed. True when that
     * one is complete too.
     */
    public synchronized boolean nextPacket() {
        if (!ready) {
            return false;
        }
        System.arraycopy(buffer, consumed, buffer, 0, length - consumed);
        length -= consumed;
        clearPacket();
        if (length > 0) {
            parse();
        }
        return ready;
    }

    /**
     * A parser that holds only the current packet.
     */
    public synchronized PacketParser copy() {
        PacketParser out = new PacketParser();
        out.copyFrom(this);
        return out;
    }

    public synchronized void copyFrom(PacketParser other) {
        synchronized (other) {
            buffer = new byte[other.consumed];
            System.arraycopy(other.buffer, 0, buffer, 0, other.consumed);
            length = other.consumed;
            ready = other.ready;
            error = other.error;
            consumed = other.consumed;
            packetType = other.packetType;
            headers.clear();
            headers.putAll(other.headers);
            rawHeader = other.rawHeader;
            body = other.body;
            messageId = other.messageId;
            packetId = other.packetId;
        }
    }

    public synchronized int getPacketType() {
        return packetType;
    }

    @Nullable
    public synchronized String getHeader(String key) {
        return headers.get(key);
    }

    @Nullable
    public String getClientId() {
        return getHeader("cid");
    }

    @Nullable
    public String getRequestId() {
        return getHeader("rid");
    }

    @Nullable
    public String getUserName() {
        return getHeader("un");
    }

    @Nullable
    public String getRouteId() {
        return getHeader("rt");
    }

    public synchronized int getMessageId() {
        return messageId;
    }

    public synchronized int getPacketId() {
        return packetId;
    }

    @Nullable
    public synchronized byte[] getBodyBytes() {
        return body;
    }

    @Nullable
    public synchronized String getBodyString() {
        return body != null ? new String(body, StandardCharsets.UTF_8) : null;
    }

    /**
     * The header as received and, for a JSON body, the body, for logs.
     */
    public synchronized String getRawString() {
        String head = rawHeader != null ? rawHeader : "";
        return packetType == 0 && body != null ? head + new String(body, StandardCharsets.UTF_8) : head;
    }

    /**
     * True when the packet carries a "sign" header that the key verifies over the body as
     * received.
     */
    public synchronized boolean verifySignature(@Nullable Key key) {
        String sign = headers.get("sign");
        if (key == null || sign == null || sign.isEmpty() || !ready) {
            return false;
        }
        int start = consumed - parseInt(headers.get("cl"), 0);
        return key.verify(buffer, start, consumed - start, sign);
    }

    private void clearPacket() {
        ready = false;
        error = false;
        consumed = 0;
        packetType = -1;
        headers.clear();
        rawHeader = null;
        body = null;
        messageId = 0;
        packetId = 0;
    }

    private void parse() {
        if (length >= 1 && buffer[0] != 'L') {
            parseOther();
            return;
        }
        for (int i = 0; i < Math.min(length, LT.length); i++) {
            if (buffer[i] != LT[i]) {
                parseOther();
                return;
            }
        }
        int headerEnd = findHeaderEnd();
        if (headerEnd < 0) {
            if (length > MAX_HEADER) {
                error = true;
            }
            return;
        }
        HashMap<String, String> lines = readHeaderLines(headerEnd);
        int cl = parseInt(lines.get("cl"), -1);
        if (cl < 0) {
            error = true;
            return;
        }
        if (length < headerEnd + cl) {
            return;
        }
        headers.putAll(lines);
        rawHeader = new String(buffer, 0, headerEnd, StandardCharsets.UTF_8);
        consumed = headerEnd + cl;
        byte[] raw = new byte[cl];
        System.arraycopy(buffer, headerEnd, raw, 0, cl);
        String ct = lines.get("ct");
        if (ct == null || ct.isEmpty() || ct.equals("json")) {
            packetType = 0;
        } else if (ct.equals("a")) {
            packetType = 1;
            messageId = parseInt(lines.get("mid"), 0);
            packetId = parseInt(lines.get("pid"), 0);
        } else if (ct.equals("confirm")) {
            packetType = 2;
        } else if (ct.equals("snka")) {
            packetType = 3;
        } else if (ct.equals("clka")) {
            packetType = 5;
        } else {
            error = true;
            return;
        }
        int icl = parseInt(lines.get("icl"), 0);
        if (icl > 0) {
            raw = inflate(raw, icl);
            if (raw == null) {
                error = true;
                return;
            }
        }
        body = raw;
        ready = true;
    }

    /**
     * A packet that does not start with "LT": "AL " or a voice datagram.
     */
    private void parseOther() {
        if (length >= 3 && buffer[0] == 'A' && buffer[1] == 'L' && buffer[2] == ' ') {
            packetType = 4;
            consumed = 3;
            body = new byte[0];
            rawHeader = "AL";
            ready = true;
            return;
        }
        if (length < 8) {
            return;
        }
        int size = (buffer[0] & 0xFF) | ((buffer[1] & 0xFF) << 8);
        if (size != length - 8) {
            error = true;
            return;
        }
        packetType = 1;
        messageId = (buffer[2] & 0xFF) | ((buffer[3] & 0xFF) << 8) | ((buffer[4] & 0xFF) << 16) | ((buffer[5] & 0xFF) << 24);
        packetId = (buffer[6] & 0xFF) | ((buffer[7] & 0xFF) << 8);
        body = new byte[size];
        System.arraycopy(buffer, 8, body, 0, size);
        consumed = length;
        rawHeader = "mid:" + messageId + " pid:" + packetId;
        ready = true;
    }

    /**
     * The offset just past the blank line that ends the header, or -1.
     */
    private int findHeaderEnd() {
        for (int i = 1; i < length; i++) {
            if (buffer[i] == '\n' && buffer[i - 1] == '\n') {
                return i + 1;
            }
        }
        return -1;
    }

    private HashMap<String, String> readHeaderLines(int headerEnd) {
        HashMap<String, String> out = new HashMap<>();
        String text = new String(buffer, LT.length, Math.max(0, headerEnd - LT.length), StandardCharsets.UTF_8);
        for (String line : text.split("\n")) {
            int p = line.indexOf(':');
            if (p > 0) {
                out.put(line.substring(0, p), line.substring(p + 1));
            }
        }
        return out;
    }

    @Nullable
    private static byte[] inflate(byte[] data, int expected) {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(data);
            ByteArrayOutputStream out = new ByteArrayOutputStream(expected);
            byte[] chunk = new byte[8192];
            while (!inflater.finished()) {
                int n = inflater.inflate(chunk);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    return null;
                }
                out.write(chunk, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            inflater.end();
        }
    }

    private static int parseInt(@Nullable String s, int def) {
        if (s == null) {
            return def;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
