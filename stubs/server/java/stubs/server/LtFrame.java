/*
 * Stand-in for the supernode's side of the "LT" wire format (written from the app's
 * app/connection/MessageEncoder and Session). A frame is "LT\n", "key:value\n" lines, a blank line
 * and cl bytes of body; a body is deflated when icl is given. The server's replies use the same
 * framing.
 */
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

final class LtFrame {
    final Map<String, String> headers = new LinkedHashMap<>();
    byte[] body = new byte[0];

    LtFrame() {
    }

    LtFrame(String contentType) {
        headers.put("ct", contentType);
    }

    String get(String key) {
        return headers.get(key);
    }

    LtFrame set(String key, Object value) {
        if (value == null) {
            headers.remove(key);
        } else {
            headers.put(key, String.valueOf(value));
        }
        return this;
    }

    String contentType() {
        String ct = headers.get("ct");
        return ct == null || ct.isEmpty() ? "json" : ct;
    }

    String bodyText() {
        return new String(body, StandardCharsets.UTF_8);
    }

    LtFrame copy() {
        LtFrame f = new LtFrame();
        f.headers.putAll(headers);
        f.body = body;
        return f;
    }

    /** Encodes the frame; cl is always the length of the body as given. */
    byte[] encode() {
        StringBuilder sb = new StringBuilder("LT\n");
        for (Map.Entry<String, String> e : headers.entrySet()) {
            if (!e.getKey().equals("cl")) {
                sb.append(e.getKey()).append(':').append(e.getValue()).append('\n');
            }
        }
        sb.append("cl:").append(body.length).append("\n\n");
        byte[] head = sb.toString().getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[head.length + body.length];
        System.arraycopy(head, 0, out, 0, head.length);
        System.arraycopy(body, 0, out, head.length, body.length);
        return out;
    }

    /** Reads one frame from a stream; null at the end of the stream. */
    static LtFrame read(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        LtFrame frame = null;
        int c;
        while (true) {
            c = in.read();
            if (c < 0) {
                return null;
            }
            if (c != '\n') {
                line.write(c);
                if (line.size() > 65536) {
                    throw new IOException("header line too long");
                }
                continue;
            }
            String text = line.toString(StandardCharsets.UTF_8);
            line.reset();
            if (frame == null) {
                // Anything before the "LT" line is skipped.
                if (text.equals("LT")) {
                    frame = new LtFrame();
                }
                continue;
            }
            if (text.isEmpty()) {
                break;
            }
            int p = text.indexOf(':');
            if (p > 0) {
                frame.headers.put(text.substring(0, p), text.substring(p + 1));
            }
        }
        int cl = parseInt(frame.headers.get("cl"), 0);
        byte[] body = new byte[Math.max(cl, 0)];
        int off = 0;
        while (off < body.length) {
            int n = in.read(body, off, body.length - off);
            if (n < 0) {
                return null;
            }
            off += n;
        }
        frame.body = body;
        return frame;
    }

    /** Parses one frame from a datagram; null when it is not an LT frame. */
    static LtFrame parse(byte[] data, int length) {
        if (length < 3 || data[0] != 'L' || data[1] != 'T' || data[2] != '\n') {
            return null;
        }
        try {
            return read(new java.io.ByteArrayInputStream(data, 0, length));
        } catch (IOException e) {
            return null;
        }
    }

    static int parseInt(String s, int def) {
        if (s == null) {
            return def;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static byte[] inflate(byte[] data, int expected) throws IOException {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(expected, 64));
        byte[] buf = new byte[8192];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                out.write(buf, 0, n);
            }
        } catch (java.util.zip.DataFormatException e) {
            throw new IOException(e);
        } finally {
            inflater.end();
        }
        return out.toByteArray();
    }

    static byte[] deflate(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) {
            out.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();
        return out.toByteArray();
    }
}
