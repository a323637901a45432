/*
 * A second client on the stand-in side, for the tests: it signs in to the LT server stand-in as one
 * of its accounts over a plain TCP pipe and keeps what the server passes on to it (commands and
 * voice packets). It publishes a key of its own, so that clients can encrypt for it. A request
 * from another client (a voice message's connect, a text) is answered as a client answers it:
 * success, with the request's ids, sent to the sender's route (its "rt"). It sends voice messages
 * as a client does.
 */
package stubs.server;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public final class LtPeer implements AutoCloseable {
    private final String name;
    private final Socket socket;
    private final OutputStream out;
    private final List<Map<String, Object>> commands = new ArrayList<>();
    /** Message id and packet id of each voice packet, in arrival order. */
    private final List<String[]> packets = new ArrayList<>();
    /** The voice packets' audio, in the same order. */
    private final List<byte[]> audio = new ArrayList<>();
    private final LtCrypto crypto;

    private LtPeer(String name, Socket socket) throws Exception {
        this.crypto = new LtCrypto();
        this.name = name;
        this.socket = socket;
        this.out = socket.getOutputStream();
    }

    /** Signs in as the account and keeps what arrives until closed. */
    public static LtPeer signIn(int port, String name, String password) throws Exception {
        LtPeer peer = new LtPeer(name, new Socket(InetAddress.getLoopbackAddress(), port));
        InputStream in = new BufferedInputStream(peer.socket.getInputStream());
        peer.send(new LtFrame("json").set("un", name).set("nw", password).set("cid", "peer").set("rid", "1"),
                Json.obj("command", "subscribe", "connection_cookie", "peer-" + name));
        LtFrame reply = LtFrame.read(in);
        Map<String, Object> json = reply == null ? null : Json.object(reply.bodyText());
        if (json == null || json.containsKey("error")) {
            peer.close();
            throw new IOException("sign-in of " + name + " failed: " + (reply == null ? "closed" : reply.bodyText()));
        }
        peer.command(Json.obj("command", "status_update", "status", "online", "public_key", peer.crypto.publicKeyPem()));
        Thread t = new Thread(() -> peer.read(in), "lt peer " + name);
        t.setDaemon(true);
        t.start();
        return peer;
    }

    /** This client's next answer to the command is lost on the way, as on a bad network. */
    public void loseNextAnswer(String command) {
        loseAnswer = command;
    }

    private volatile String loseAnswer;

    private void read(InputStream in) {
        try {
            LtFrame f;
            while ((f = LtFrame.read(in)) != null) {
                if (f.contentType().equals("a")) {
                    synchronized (this) {
                        packets.add(new String[] {f.get("mid"), f.get("pid")});
                        audio.add(f.body);
                        notifyAll();
                    }
                    continue;
                }
                byte[] body = f.get("key") == null ? f.body
                        : crypto.decryptBody(f.get("key"), f.body, f.get("icl") != null, LtFrame.parseInt(f.get("ocl"), -1));
                if (body != null && f.get("icl") != null) {
                    body = LtFrame.inflate(body, LtFrame.parseInt(f.get("icl"), 0));
                }
                Map<String, Object> json = body == null ? null : Json.object(new String(body, StandardCharsets.UTF_8));
                if (json == null || !json.containsKey("command")) {
                    continue;
                }
                if (f.get("rt") != null && Json.str(json, "command").equals(loseAnswer)) {
                    loseAnswer = null;
                } else if (f.get("rt") != null) {
                    send(new LtFrame("json").set("un", name).set("cid", f.get("cid")).set("rid", f.get("rid")).set("to", f.get("rt")),
                            Json.obj("status", "success"));
                }
                synchronized (this) {
                    commands.add(json);
                    notifyAll();
                }
            }
        } catch (IOException ignored) {
        }
    }

    private synchronized void send(LtFrame f, Map<String, Object> body) throws IOException {
        f.body = Json.write(body).getBytes(StandardCharsets.UTF_8);
        out.write(f.encode());
        out.flush();
    }

    /**
     * Sends a voice message to the user as a live client does through the server, on its own
     * thread: its connect, then its audio packets (frames of content type "a"), one each packetMs;
     * endVoice ends it. Each request has its own client id: the receiver keeps a reply's id for
     * that reply.
     */
    public void sendVoice(String to, int messageId, String codec, int packetMs, List<byte[]> audio) {
        Thread t = new Thread(() -> {
            try {
                send(new LtFrame("json").set("un", name).set("cid", String.format("%08x", messageId)).set("rid", "1"),
                        Json.obj("command", "message", "message_id", String.valueOf(messageId), "to", to, "codec", codec,
                                "duration", packetMs, "codec_header", ""));
                for (int i = 0; i < audio.size(); i++) {
                    LtFrame a = new LtFrame("a").set("un", name).set("mid", messageId).set("pid", i);
                    a.body = audio.get(i);
                    synchronized (this) {
                        out.write(a.encode());
                        out.flush();
                    }
                    Thread.sleep(packetMs);
                }
            } catch (IOException | InterruptedException ignored) {
            }
        }, "lt peer voice " + name);
        t.setDaemon(true);
        t.start();
    }

    /** Ends the voice message: "end_message" with its packet count. */
    public void endVoice(String to, int messageId, int packets) throws IOException {
        send(new LtFrame("json").set("un", name).set("cid", String.format("%08x", ~messageId)).set("rid", "1"),
                Json.obj("command", "end_message", "message_id", String.valueOf(messageId), "to", to, "size", packets));
    }

    /**
     * Uploads an image as a client does, each part on a connection of its own: the thumbnail
     * (upload_image_thumb, whose reply names the id and the server), then the image under that id
     * (upload_image). Returns {id, server}.
     */
    public String[] uploadImage(byte[] thumbnail, byte[] image) throws IOException {
        Map<String, Object> thumb = upload(new LtFrame("json").set("cmd", "upload_image_thumb"), thumbnail);
        String id = Json.str(thumb, "id");
        upload(new LtFrame("json").set("cmd", "upload_image").set("id", id), image);
        return new String[] {id, Json.str(thumb, "server")};
    }

    private Map<String, Object> upload(LtFrame f, byte[] data) throws IOException {
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), socket.getPort())) {
            f.set("un", name).set("cid", "peer").set("rid", "1").body = data;
            s.getOutputStream().write(f.encode());
            LtFrame reply = LtFrame.read(new BufferedInputStream(s.getInputStream()));
            return reply == null ? Map.of() : Json.object(reply.bodyText());
        }
    }

    /** Sends a command to the server as this account, e.g. a text to one of its channels. */
    public void command(Map<String, Object> body) throws IOException {
        send(new LtFrame("json").set("un", name).set("cid", "peer").set("rid", String.valueOf(System.nanoTime())), body);
    }

    /** The first command of that name that arrived, waiting for it up to the timeout; null if none came. */
    public synchronized Map<String, Object> await(String command, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (Map<String, Object> c : commands) {
                if (command.equals(Json.str(c, "command"))) {
                    return c;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }

    /** The first command that matches, waiting for it up to the timeout; null if none came. */
    public synchronized Map<String, Object> await(Predicate<Map<String, Object>> match, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (Map<String, Object> c : commands) {
                if (match.test(c)) {
                    return c;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }

    /** Ids of the voice packets that arrived for the message, in arrival order. */
    public synchronized List<Integer> packetsOf(String messageId) {
        List<Integer> ids = new ArrayList<>();
        for (String[] p : packets) {
            if (messageId.equals(p[0])) {
                ids.add(LtFrame.parseInt(p[1], -1));
            }
        }
        return ids;
    }

    /** The audio of the voice packets that arrived for the message, in arrival order. */
    public synchronized List<byte[]> audioOf(String messageId) {
        List<byte[]> data = new ArrayList<>();
        for (int i = 0; i < packets.size(); i++) {
            if (messageId.equals(packets.get(i)[0])) {
                data.add(audio.get(i));
            }
        }
        return data;
    }

    @Override
    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
