/*
 * Stand-in for the app's server ("supernode", LT protocol; see app/connection/MessageEncoder,
 * RelayServer, Session and the app/chat request classes). One TCP port on 127.0.0.1 takes plain
 * and TLS connections (told apart by the first byte) and the same UDP port takes datagrams. Each
 * signed-in client gets its own relay UDP port, which is also its route ("location") that others
 * send to: frames over a TCP pipe name it in a "to" line, datagrams go to it directly. Frames
 * meant for the server itself (no "to", or "to" naming the server) are commands; the server keeps
 * accounts, contact lists, channels with their members, roles and history, and dispatch calls.
 */
package stubs.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public final class LtServer {
    static final String NAME = "sn-stand-in";
    private static final int ROLE_OWNER = 0x01, ROLE_MODER = 0x02, ROLE_TRUST = 0x04, ROLE_MUTED = 0x40,
            ROLE_ADMIN = 0x80, ROLE_DISPATCHER = 0x100;

    static final class Account {
        final String name;
        String fullName = "";
        String email = "";
        String phone = "";
        String paypal = "";
        final Set<String> contacts = new LinkedHashSet<>();
        final Set<String> channels = new LinkedHashSet<>();
        final Set<String> blocked = new LinkedHashSet<>();
        String publicKey = "";
        long keyChanged = -1;
        String status = "online";
        String statusMessage = "";
        Map<String, Object> statusExtra = new LinkedHashMap<>();
        boolean offlineEnabled;
        /** A team's administrator: its list says so ("admin"). */
        boolean admin;
        /** The account's app settings as its network's administrator sets them: its list carries them ("settings"). */
        Map<String, Object> settings = new LinkedHashMap<>();
        /** The account's features (bits) as its network sets them: its list carries them ("features"). */
        long features;
        long lastSeen;
        Map<String, Object> location;
        final List<LtFrame> offline = new ArrayList<>();
        /** The account's offline location: what is sent there waits for its next sign-in. */
        DatagramSocket mailbox;
        /** The names it gave users and channels of its list (edit_buddy_list), by lowercase name: its list shows them. */
        final Map<String, String> listedNames = new LinkedHashMap<>();

        Account(String name) {
            this.name = name;
        }
    }

    static final class Channel {
        final String name;
        String owner = "";
        String description = "";
        String passhash = "";
        int options;
        boolean dispatch;
        boolean adhoc;
        final Set<String> members = new LinkedHashSet<>();
        final Set<String> online = new LinkedHashSet<>();
        /** Members who keep the channel connected: online again at each sign-in until they disconnect. */
        final Set<String> connected = new LinkedHashSet<>();
        final Set<String> admins = new LinkedHashSet<>();
        final Set<String> moderators = new LinkedHashSet<>();
        final Set<String> trusted = new LinkedHashSet<>();
        final Set<String> dispatchers = new LinkedHashSet<>();
        final Map<String, Long> blocked = new LinkedHashMap<>();
        final Map<String, Long> muted = new LinkedHashMap<>();
        /** The second each user was blocked or gagged, by "block:" or "mute:" and his name. */
        final Map<String, Long> since = new LinkedHashMap<>();
        final Map<String, Integer> alertLevels = new LinkedHashMap<>();
        /** Votes on its images, by the image's "vid": each voter's 1 (like) or -1 (unlike). */
        final Map<String, Map<String, Integer>> votes = new LinkedHashMap<>();
        final List<Map<String, Object>> history = new ArrayList<>();
        final Map<Long, Map<String, Object>> calls = new LinkedHashMap<>();
        final Map<String, Map<String, Object>> emergencies = new LinkedHashMap<>();
        /** The channel's own location: what is sent there (messages name no channel) is for it. */
        DatagramSocket node;
        /** The "ts" of the last message relayed: the clients take it as the message's id. */
        long lastTs;

        Channel(String name) {
            this.name = name;
        }
    }

    /** A voice message the server fans out: its audio arrives under the sender's message id. */
    private static final class Voice {
        final String sender;
        final List<String> recipients;
        /** A user's voice: its audio waits with its connect while he is signed out. */
        final boolean toUser;
        /** Its packets as they arrived, kept for its history item, whose "duration" counts them. */
        final List<byte[]> audio = new CopyOnWriteArrayList<>();
        Map<String, Object> item;
        int packetMs;

        Voice(String sender, List<String> recipients, boolean toUser) {
            this.sender = sender;
            this.recipients = recipients;
            this.toUser = toUser;
        }
    }

    final class Session {
        final Account account;
        volatile Conn pipe;
        final String cookie;
        final DatagramSocket relay;
        volatile InetSocketAddress udpPeer;
        volatile DatagramSocket udpVia;
        /** The client said "sleep" (its app in the background) and no "wake" since. */
        volatile boolean asleep;

        Session(Account account, Conn pipe, String cookie) throws SocketException {
            this.account = account;
            this.pipe = pipe;
            this.cookie = cookie;
            this.relay = new DatagramSocket(new InetSocketAddress(loopback, 0));
        }

        int relayPort() {
            return relay.getLocalPort();
        }

        String route() {
            return host + ":" + relayPort() + " 30";
        }

        /** Hands a frame to the client: over UDP when the client keeps a relay link, else the pipe. */
        void deliver(LtFrame f) {
            Conn c = pipe;
            if (c != null) {
                c.send(f);
            }
        }

        void deliverDatagram(byte[] data, int length) {
            InetSocketAddress peer = udpPeer;
            DatagramSocket via = udpVia;
            if (peer != null && via != null) {
                try {
                    via.send(new DatagramPacket(data, length, peer));
                    return;
                } catch (IOException ignored) {
                }
            }
            LtFrame f = LtFrame.parse(data, length);
            if (f == null) {
                f = audioFrame(data, length);
            }
            if (f != null) {
                deliver(f);
            }
        }

        void close() {
            relay.close();
            Conn c = pipe;
            pipe = null;
            if (c != null) {
                c.close();
            }
        }
    }

    final class Conn implements Runnable {
        final Socket socket;
        final boolean tls;
        private final InputStream in;
        private final OutputStream out;
        volatile Session session;

        Conn(Socket socket, InputStream in, boolean tls) throws IOException {
            this.socket = socket;
            this.in = in;
            this.tls = tls;
            this.out = socket.getOutputStream();
        }

        synchronized void send(LtFrame f) {
            try {
                out.write(f.encode());
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        @Override
        public void run() {
            try {
                LtFrame f;
                while ((f = LtFrame.read(in)) != null) {
                    handle(f, this, null, null);
                }
            } catch (IOException ignored) {
            } catch (RuntimeException e) {
                log("connection error: " + e);
            } finally {
                close();
                Session s = session;
                if (s != null && s.pipe == this) {
                    endSession(s);
                }
            }
        }
    }

    /** Where a reply goes: the TCP connection a frame came on, or the datagram's sender. */
    private static final class Origin {
        final Conn conn;
        final DatagramSocket socket;
        final InetSocketAddress from;

        Origin(Conn conn, DatagramSocket socket, InetSocketAddress from) {
            this.conn = conn;
            this.socket = socket;
            this.from = from;
        }
    }

    private final SignIn signIn;
    private final LtCrypto crypto;
    private final SSLContext tls;
    private final InetAddress loopback;
    private final String host;
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, Channel> channels = new ConcurrentHashMap<>();
    /** Saved profiles (update_profile), by "user:" or "channel:" and the lowercase name. */
    private final Map<String, Map<String, Object>> savedProfiles = new ConcurrentHashMap<>();
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final Set<String> signedOut = ConcurrentHashMap.newKeySet();
    private final Map<String, Voice> voices = new ConcurrentHashMap<>();
    /** The kept voice messages by the id their history items' "media" ends with. */
    private final Map<String, Voice> voiceMedia = new ConcurrentHashMap<>();
    private final Map<String, byte[][]> images = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(System.currentTimeMillis() / 1000 * 1000);
    private ServerSocket server;
    private ServerSocket profiles;
    private DatagramSocket udp;
    private volatile boolean running;
    private String mediaBaseUrl = "";

    public LtServer(SignIn signIn, SSLContext tls) throws Exception {
        this.signIn = signIn;
        this.tls = tls;
        this.crypto = new LtCrypto();
        this.loopback = InetAddress.getLoopbackAddress();
        this.host = loopback.getHostAddress();
    }

    // ---- set-up -------------------------------------------------------------------------------

    public synchronized Account addAccount(String name, String fullName) {
        Account a = accounts.computeIfAbsent(SignIn.key(name), k -> new Account(name));
        if (fullName != null) {
            a.fullName = fullName;
        }
        try {
            openMailbox(a);
        } catch (SocketException e) {
            throw new IllegalStateException(e);
        }
        return a;
    }

    public synchronized Channel addChannel(String name, String owner, boolean dispatch, List<String> members) {
        Channel c = channels.computeIfAbsent(SignIn.key(name), k -> new Channel(name));
        c.owner = owner == null ? "" : owner;
        c.dispatch = dispatch;
        for (String m : members) {
            Account a = accounts.get(SignIn.key(m));
            if (a != null) {
                c.members.add(a.name);
                c.connected.add(a.name);
                a.channels.add(c.name);
            }
        }
        if (!c.owner.isEmpty()) {
            c.admins.add(c.owner);
        }
        return c;
    }

    /** The last update_location command the account sent, or null. */
    public synchronized Map<String, Object> location(String name) {
        Account a = accounts.get(SignIn.key(name));
        return a == null ? null : a.location;
    }

    /** The contacts and channels the server keeps in the account's list (a copy). */
    public synchronized Set<String> contacts(String name) {
        Account a = accounts.get(SignIn.key(name));
        Set<String> names = new LinkedHashSet<>();
        if (a != null) {
            names.addAll(a.contacts);
            names.addAll(a.channels);
        }
        return names;
    }

    /** The channel's description (an ad hoc group's name; null for no such channel). */
    public synchronized String description(String channel) {
        Channel c = channels.get(SignIn.key(channel));
        return c == null ? null : c.description;
    }

    /** The alerts the user takes from the channel (set_channel_alert; 0 when never set). */
    public synchronized int alertLevel(String channel, String user) {
        Channel c = channels.get(SignIn.key(channel));
        return c == null ? -1 : c.alertLevels.getOrDefault(user, 0);
    }

    /** Sets the channel's type, as its settings' "type" does (1 broadcast, 2 protected, 3 protected+). */
    public synchronized void setType(String channel, int type) {
        channels.get(SignIn.key(channel)).options = type;
    }

    /** Makes the account its team's administrator. */
    public synchronized void setAdmin(String name) {
        account(name).admin = true;
    }

    /** Sets one of the account's app settings, as its network's administrator does. */
    public synchronized void setting(String name, String key, Object value) {
        account(name).settings.put(key, value);
    }

    /** Sets the account's features, as its network does. */
    public synchronized void setFeatures(String name, long features) {
        account(name).features = features;
    }

    public synchronized void addContacts(String a, String b) {
        Account x = accounts.get(SignIn.key(a));
        Account y = accounts.get(SignIn.key(b));
        if (x != null && y != null) {
            x.contacts.add(y.name);
            y.contacts.add(x.name);
        }
    }

    /** The users the account blocked (block_contact, taken off by part_unsubscribe). */
    public synchronized Set<String> blocked(String name) {
        Account a = accounts.get(SignIn.key(name));
        return a == null ? Collections.emptySet() : new LinkedHashSet<>(a.blocked);
    }

    /** The users blocked in the channel (channel_block, taken off by channel_unblock). */
    public synchronized Set<String> blockedIn(String channel) {
        Channel c = channels.get(SignIn.key(channel));
        return c == null ? Collections.emptySet() : new LinkedHashSet<>(c.blocked.keySet());
    }

    /** The users gagged in the channel (channel_mute) with the second each is released, 0 never. */
    public synchronized Map<String, Long> mutedIn(String channel) {
        Channel c = channels.get(SignIn.key(channel));
        return c == null ? Collections.emptyMap() : new LinkedHashMap<>(c.muted);
    }

    public synchronized void block(String a, String b) {
        Account x = accounts.get(SignIn.key(a));
        if (x != null) {
            x.blocked.add(b);
        }
    }

    /** The account's private e-mail and phone (get_user_info, changed by update_info); null values keep the old ones. */
    public synchronized List<String> privateInfo(String name, String email, String phone) {
        Account a = accounts.get(SignIn.key(name));
        if (email != null) a.email = email;
        if (phone != null) a.phone = phone;
        return Arrays.asList(a.email, a.phone);
    }

    /** The name the account gave a user or channel of its list (edit_buddy_list); null: none. */
    public synchronized String listedName(String account, String entry) {
        return accounts.get(SignIn.key(account)).listedNames.get(SignIn.key(entry));
    }

    /** The profile a channel's owner or admin last saved (update_profile); null: none. */
    public Map<String, Object> savedChannelProfile(String channel) {
        return savedProfiles.get("channel:" + SignIn.key(channel));
    }

    /** The profile the user last saved (update_profile); null: none. */
    public Map<String, Object> savedProfile(String user) {
        return savedProfiles.get("user:" + SignIn.key(user));
    }

    void setMediaBaseUrl(String url) {
        mediaBaseUrl = url;
    }

    /** Binds TCP and UDP on the same port of 127.0.0.1; 0 picks a free one. */
    public void start(int port) throws IOException {
        for (int attempt = 0; ; attempt++) {
            ServerSocket s = new ServerSocket();
            s.setReuseAddress(true);
            s.bind(new InetSocketAddress(loopback, port));
            try {
                udp = new DatagramSocket(new InetSocketAddress(loopback, s.getLocalPort()));
                server = s;
                break;
            } catch (SocketException e) {
                s.close();
                if (port != 0 || attempt > 20) {
                    throw e;
                }
            }
        }
        running = true;
        thread("lt accept", this::acceptLoop);
        thread("lt udp", () -> udpLoop(udp, null, null));
        for (Account a : accounts.values()) {
            openMailbox(a);
        }
    }

    /**
     * The app's profile server (its config's profiles host, port 443, where profile and channel
     * settings requests go) is this same server: a second TCP socket at that address.
     */
    public void listenAsProfileServer(InetAddress address, int port) throws IOException {
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(address, port));
        profiles = s;
        thread("lt profiles accept", () -> {
            while (running) {
                try {
                    Socket c = s.accept();
                    thread("lt conn", () -> open(c));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    private void openMailbox(Account a) throws SocketException {
        if (a.mailbox == null && running) {
            a.mailbox = new DatagramSocket(new InetSocketAddress(loopback, 0));
            thread("lt mailbox " + a.name, () -> udpLoop(a.mailbox, null, a));
        }
    }

    private synchronized String channelRoute(Channel c) {
        if (c.node == null && running) {
            try {
                c.node = new DatagramSocket(new InetSocketAddress(loopback, 0));
                thread("lt channel " + c.name, () -> udpLoop(c.node, null, null));
            } catch (SocketException e) {
                return address() + " 30";
            }
        }
        return host + ":" + (c.node != null ? c.node.getLocalPort() : port()) + " 30";
    }

    /** The channel whose location has the port, or null. */
    private Channel channelAt(int port) {
        for (Channel c : channels.values()) {
            DatagramSocket node = c.node;
            if (node != null && node.getLocalPort() == port) {
                return c;
            }
        }
        return null;
    }

    private String mailboxRoute(Account a) {
        return host + ":" + a.mailbox.getLocalPort() + " 30";
    }

    /** Hands a frame to the account's current sign-in, or keeps it for the next one. */
    private synchronized boolean deliverOrStore(Account a, LtFrame f) {
        Session s = sessionOf(a.name);
        if (s != null) {
            s.deliver(f);
            return true;
        }
        if (a.offline.size() >= 1000) {
            return false;
        }
        a.offline.add(f);
        return true;
    }

    public int port() {
        return server.getLocalPort();
    }

    String address() {
        return host + ":" + port();
    }

    /** Whether the account signed out with "unsubscribe" (a dropped connection is none). */
    public boolean signedOut(String name) {
        return signedOut.contains(name);
    }

    /** Whether the account's session has its UDP link at the relay port its sign-in gave (an rlka with its cookie came there). */
    public boolean relayLinked(String name) {
        Session s = sessionOf(name);
        return s != null && s.udpVia == s.relay;
    }

    /** Drops the account's connection, as a lost network does: its pipe closes and its session ends. */
    public void dropConnection(String name) {
        Session s = sessionOf(name);
        Conn c = s == null ? null : s.pipe;
        if (c != null) {
            c.close();
        }
    }

    /**
     * Breaks the account's connection while its session stays, as a server keeps a session for its
     * timeout: a "reconnect" with its cookie takes it up on a new connection.
     */
    public void breakConnection(String name) {
        Session s = sessionOf(name);
        Conn c = s == null ? null : s.pipe;
        if (c != null) {
            s.pipe = null;
            c.close();
        }
    }

    /** Whether the account's session is asleep: its client said "sleep" and not "wake" since. */
    public boolean asleep(String name) {
        Session s = sessionOf(name);
        return s != null && s.asleep;
    }

    /** Whether the account has a session with a connection (signed in, or taken up again). */
    public boolean connected(String name) {
        return sessionOf(name) != null;
    }

    public void stop() {
        running = false;
        try {
            server.close();
            if (profiles != null) {
                profiles.close();
            }
        } catch (IOException ignored) {
        }
        udp.close();
        for (Account a : accounts.values()) {
            if (a.mailbox != null) {
                a.mailbox.close();
            }
        }
        for (Channel c : channels.values()) {
            if (c.node != null) {
                c.node.close();
            }
        }
        for (Session s : sessions) {
            s.close();
        }
        sessions.clear();
    }

    private static void thread(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private static void log(String s) {
        if (Boolean.getBoolean("standins.verbose")) {
            System.err.println("(LT stand-in) " + s);
        }
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = server.accept();
                s.setTcpNoDelay(true);
                thread("lt conn", () -> open(s));
            } catch (IOException e) {
                if (!running) {
                    return;
                }
            }
        }
    }

    /** A first byte of 0x16 starts a TLS handshake; anything else is a plain LT stream. */
    private void open(Socket s) {
        try {
            BufferedInputStream in = new BufferedInputStream(s.getInputStream());
            in.mark(1);
            int first = in.read();
            if (first < 0) {
                s.close();
                return;
            }
            in.reset();
            Conn c;
            if (first == 0x16 && tls != null) {
                SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(s, in, true);
                ssl.setUseClientMode(false);
                ssl.startHandshake();
                c = new Conn(ssl, new BufferedInputStream(ssl.getInputStream()), true);
            } else {
                c = new Conn(s, in, false);
            }
            c.run();
        } catch (IOException e) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** While on, every datagram is dropped unread, as on a network that lets no UDP through. */
    public void ignoreUdp(boolean on) {
        ignoreUdp = on;
    }

    private volatile boolean ignoreUdp;

    private void udpLoop(DatagramSocket socket, Session owner, Account mailbox) {
        byte[] buf = new byte[65536];
        while (running && !socket.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
            } catch (IOException e) {
                return;
            }
            if (ignoreUdp) {
                continue;
            }
            try {
                byte[] data = java.util.Arrays.copyOf(buf, p.getLength());
                if (mailbox != null) {
                    LtFrame f = LtFrame.parse(data, data.length);
                    deliverOrStore(mailbox, f != null ? f : audioFrame(data, data.length));
                    if (f != null && f.get("cid") != null && !f.contentType().equals("a")) {
                        reply(f, new Origin(null, socket, (InetSocketAddress) p.getSocketAddress()),
                                Json.obj("recipients", 0, "status", "success"));
                    }
                    continue;
                }
                onDatagram(socket, owner, data, p.getLength(), (InetSocketAddress) p.getSocketAddress());
            } catch (RuntimeException e) {
                log("datagram error: " + e);
            }
        }
    }

    private void onDatagram(DatagramSocket socket, Session owner, byte[] data, int length, InetSocketAddress from) {
        // rlka: "RL" + connection cookie; the sender's address becomes its UDP link.
        if (length >= 2 && length < 100 && data[0] == 'R' && data[1] == 'L') {
            String cookie = new String(data, 2, length - 2, StandardCharsets.UTF_8);
            for (Session s : sessions) {
                if (s.cookie.equals(cookie)) {
                    s.udpPeer = from;
                    s.udpVia = socket;
                }
            }
            send(socket, data, length, from);
            return;
        }
        if (owner != null && !from.equals(owner.udpPeer)) {
            // Anything sent to a client's relay port goes on to that client.
            owner.deliverDatagram(data, length);
            return;
        }
        LtFrame f = LtFrame.parse(data, length);
        if (f != null) {
            handle(f, null, socket, from);
        } else if (owner == null) {
            LtFrame a = audioFrame(data, length);
            Session s = sessionByUdp(from);
            if (a != null && s != null) {
                fanOutAudio(s.account.name, a.get("mid"), LtFrame.parseInt(a.get("pid"), 0), -1, a.body);
            }
        }
    }

    /** Binary audio (length16, messageId32, packetId16, little-endian, then data) as a TCP frame. */
    static LtFrame audioFrame(byte[] data, int length) {
        if (length < 8) {
            return null;
        }
        int len = Math.min((data[0] & 0xff) | (data[1] & 0xff) << 8, length - 8);
        long mid = (data[2] & 0xffL) | (data[3] & 0xffL) << 8 | (data[4] & 0xffL) << 16 | (data[5] & 0xffL) << 24;
        int pid = (data[6] & 0xff) | (data[7] & 0xff) << 8;
        LtFrame f = new LtFrame("a").set("mid", (int) mid).set("pid", pid);
        f.body = java.util.Arrays.copyOfRange(data, 8, 8 + Math.max(len, 0));
        return f;
    }

    private static void send(DatagramSocket socket, byte[] data, int length, InetSocketAddress to) {
        try {
            socket.send(new DatagramPacket(data, length, to));
        } catch (IOException ignored) {
        }
    }

    private Session sessionByUdp(InetSocketAddress from) {
        for (Session s : sessions) {
            if (from.equals(s.udpPeer)) {
                return s;
            }
        }
        return null;
    }

    private Session sessionOf(String name) {
        for (Session s : sessions) {
            if (s.account.name.equalsIgnoreCase(name) && s.pipe != null) {
                return s;
            }
        }
        return null;
    }

    // ---- frames -------------------------------------------------------------------------------

    private void handle(LtFrame f, Conn conn, DatagramSocket socket, InetSocketAddress from) {
        Origin origin = new Origin(conn, socket, from);
        String ct = f.contentType();
        if (ct.equals("snka")) {
            // Keep-alive: answered with the same content type (packet type 3 at the client).
            if (conn != null) {
                conn.send(new LtFrame("snka"));
            }
            return;
        }
        String to = f.get("to");
        boolean local = to == null || to.isEmpty();
        // A frame at a channel's location (by datagram, or named in "to") is for that channel.
        Channel atChannel = socket != null ? channelAt(socket.getLocalPort()) : null;
        if (!local) {
            LtFrame relayed = f.copy();
            relayed.headers.remove("to");
            for (String target : to.split(",")) {
                int port = portOf(target);
                Channel c = channelAt(port);
                if (port == port() || c != null) {
                    atChannel = c != null ? c : atChannel;
                    local = true;
                    continue;
                }
                for (Session s : sessions) {
                    if (s.relayPort() == port) {
                        s.deliver(relayed);
                    }
                }
                for (Account a : accounts.values()) {
                    if (a.mailbox != null && a.mailbox.getLocalPort() == port) {
                        boolean kept = deliverOrStore(a, relayed);
                        String ct0 = relayed.contentType();
                        if (f.get("cid") != null && !ct0.equals("a") && !ct0.equals("confirm")) {
                            reply(f, new Origin(conn, socket, from), kept ? Json.obj("recipients", 0, "status", "success")
                                    : Json.obj("error", "inbox full"));
                        }
                    }
                }
            }
            if (!local) {
                return;
            }
        }
        Session sender = conn != null ? conn.session : sessionByUdp(from);
        if (ct.equals("confirm")) {
            return;
        }
        if (ct.equals("a")) {
            if (sender != null) {
                fanOutAudio(sender.account.name, f.get("mid"), LtFrame.parseInt(f.get("pid"), 0),
                        LtFrame.parseInt(f.get("dur"), -1), f.body);
            }
            return;
        }
        byte[] body = f.body;
        String key = f.get("key");
        String cmd = f.get("cmd");
        boolean binary = cmd != null && cmd.startsWith("upload_image");
        try {
            if (key != null && !key.isEmpty()) {
                byte[] plain = binary && f.get("icl") == null ? crypto.decryptBinary(key, body, LtFrame.parseInt(f.get("ocl"), -1))
                        : crypto.decryptBody(key, body, f.get("icl") != null || binary, LtFrame.parseInt(f.get("ocl"), -1));
                if (plain == null) {
                    reply(f, origin, Json.obj("error", "can't decrypt data"));
                    return;
                }
                body = plain;
            }
            if (f.get("icl") != null) {
                body = LtFrame.inflate(body, LtFrame.parseInt(f.get("icl"), 0));
            }
        } catch (IOException e) {
            reply(f, origin, Json.obj("error", "bad data"));
            return;
        }
        if (binary) {
            onUpload(f, body, origin);
            return;
        }
        Map<String, Object> json = Json.object(new String(body, StandardCharsets.UTF_8));
        if (json == null) {
            reply(f, origin, Json.obj("error", "bad json"));
            return;
        }
        if (atChannel != null && Json.str(json, "to").isEmpty() && Json.str(json, "for").isEmpty()) {
            json.put("to", atChannel.name);
        }
        // Commands see the frame as decoded, so a message passed on to a user carries plain JSON.
        LtFrame decoded = f.copy();
        decoded.body = body;
        decoded.headers.remove("key");
        decoded.headers.remove("ocl");
        decoded.headers.remove("icl");
        decoded.headers.remove("sign");
        Map<String, Object> result;
        try {
            result = command(Json.str(json, "command"), json, decoded, origin, sender);
        } catch (RuntimeException e) {
            log("command failed: " + e);
            result = Json.obj("error", "server error");
        }
        if (result != null) {
            reply(f, origin, result);
        }
    }

    private static int portOf(String endpoint) {
        String e = endpoint.trim();
        int sp = e.indexOf(' ');
        if (sp > 0) {
            e = e.substring(0, sp);
        }
        int c = e.lastIndexOf(':');
        return c < 0 ? -1 : LtFrame.parseInt(e.substring(c + 1), -1);
    }

    private void reply(LtFrame req, Origin origin, Map<String, Object> body) {
        LtFrame r = new LtFrame("json");
        r.set("un", NAME).set("cid", req.get("cid")).set("rid", req.get("rid"));
        r.body = Json.write(body).getBytes(StandardCharsets.UTF_8);
        if (origin.conn == null || !origin.conn.tls) {
            r.set("sign", crypto.sign(r.body));
        }
        if (origin.conn != null) {
            origin.conn.send(r);
        } else if (origin.socket != null) {
            byte[] data = r.encode();
            send(origin.socket, data, data.length, origin.from);
        }
    }

    /** A frame the server itself sends to a client, with fresh ids so the client takes it as new. */
    private LtFrame push(String from, Map<String, Object> body) {
        LtFrame f = new LtFrame("json");
        f.set("un", from).set("cid", hexId()).set("rid", hexId());
        f.body = Json.write(body).getBytes(StandardCharsets.UTF_8);
        return f;
    }

    private String hexId() {
        return String.format("%08x", (int) (ids.incrementAndGet() * 2654435761L));
    }

    private void pushTo(String user, LtFrame f) {
        Session s = sessionOf(user);
        if (s != null) {
            s.deliver(f);
        }
    }

    // ---- commands -----------------------------------------------------------------------------

    private Map<String, Object> command(String command, Map<String, Object> json, LtFrame f, Origin origin, Session sender) {
        String un = f.get("un");
        switch (command) {
            case "logon":
                return logon(json);
            case "find_nearest":
                if (!signIn.check(un, f.get("nw")) && sender == null) {
                    return Json.obj("error", "not authorized");
                }
                return Json.obj("location", List.of(address() + " 30"));
            case "get_public_key":
                return publicKey(json);
            case "check_user":
                // The sign-up screen's check, with or without a session: a name that is taken (or
                // empty) is refused.
                return accounts.containsKey(SignIn.key(Json.str(json, "username"))) || Json.str(json, "username").isEmpty()
                        ? Json.obj("error", "username taken") : Json.obj();
            case "create_account":
                return createAccount(json);
            case "subscribe":
                if (json.containsKey("connection_cookie") && !json.containsKey("final_part")) {
                    return sender != null ? Json.obj() : subscribe(json, f, origin);
                }
                return sender == null ? notSignedIn() : subscribeContacts(sender, json);
            case "reconnect":
                return reconnect(json, origin);
            case "find_node":
            case "find_channel":
                return findNode(json, un);
            case "download_image": {
                // The image's thumbnail or full bytes, as the upload stored them; the app asks on a
                // connection of its own, as it uploads.
                byte[] data = image(Json.str(json, "id"), Boolean.TRUE.equals(json.get("thumb")));
                return data == null ? Json.obj("error", "not found")
                        : Json.obj("data", java.util.Base64.getEncoder().encodeToString(data));
            }
            default:
                break;
        }
        if (sender == null) {
            // A client that routes through the server's own UDP port before its relay link is
            // known still names itself in "un".
            // So does a request on a TCP connection of its own (the user search), with its password
            // or token in "nw".
            Session s = sessionOf(un);
            if (s == null || origin.conn != null && !signIn.check(un, f.get("nw"))) {
                return notSignedIn();
            }
            sender = s;
        }
        Account me = sender.account;
        synchronized (this) {
            switch (command) {
                case "unsubscribe":
                    // Answered before the pipe closes.
                    signedOut.add(me.name);
                    reply(f, origin, Json.obj());
                    endSession(sender);
                    return null;
                case "status_update":
                    return statusUpdate(me, json);
                case "message":
                case "message_setup":
                case "text_message":
                case "channel_text_message":
                case "alert":
                case "channel_alert":
                case "image":
                case "send_location":
                case "receipt":
                case "end_message":
                case "message_ka":
                case "message_pause":
                case "message_cancel":
                case "emergency_start":
                case "emergency_end":
                    return relay(me, command, json, f);
                case "channel_connect":
                    return channelConnect(me, json);
                case "channel_disconnect":
                    return channelDisconnect(me, Json.str(json, "name"));
                case "add_contact":
                    return addContact(me, json);
                case "remove_contact":
                case "decline_contact":
                case "remove_channel":
                    return removeContact(me, json);
                case "block_contact":
                    // The client names the users as a list.
                    me.blocked.addAll(Json.names(json, "name"));
                    return Json.obj();
                case "part_unsubscribe":
                    me.blocked.removeAll(Json.names(json, "ignore_list"));
                    return Json.obj();
                case "edit_buddy_list":
                    return editBuddyList(me, json);
                case "get_subscribers_ex":
                    return subscribers(json);
                case "get_channel_admins":
                    return admins(json);
                case "get_blocked_ex":
                case "get_trusted_ex":
                case "get_muted_ex":
                case "get_channel_alert_subscribers":
                    return userList(command, json);
                case "channel_user_details":
                    return userDetails(json);
                case "add_admin":
                case "remove_admin":
                case "add_moderator":
                case "remove_moderator":
                case "add_trusted":
                case "remove_trusted":
                case "channel_kick":
                case "channel_block":
                case "channel_unblock":
                case "channel_mute":
                case "channel_unmute":
                    return moderate(me, command, json);
                case "get_channel_alert":
                    return channelAlert(me, json, false);
                case "set_channel_alert":
                    return channelAlert(me, json, true);
                case "load_history":
                    return history(me, json);
                case "get_user_info":
                    return Json.obj("username", me.name, "email", me.email, "phone", me.phone, "paypal", me.paypal,
                            "email_verified", !me.email.isEmpty(), "phone_verified", !me.phone.isEmpty());
                case "update_info":
                    if (json.containsKey("email")) me.email = Json.str(json, "email");
                    if (json.containsKey("phone")) me.phone = Json.str(json, "phone");
                    if (json.containsKey("paypal")) me.paypal = Json.str(json, "paypal");
                    return Json.obj();
                case "change_password":
                    return signIn.changePassword(me.name, Json.str(json, "password"), Json.str(json, "new_password"))
                            ? Json.obj() : Json.obj("error", "invalid password");
                case "delete_account":
                    if (!signIn.remove(me.name, Json.str(json, "password"))) {
                        return Json.obj("error", "invalid password");
                    }
                    accounts.remove(SignIn.key(me.name));
                    return Json.obj();
                case "find_username":
                    return findUsername(json);
                case "get_metadata":
                    return metadata(json);
                case "channel_invite":
                    return channelInvite(me, json);
                case "channel_check_path":
                    return Json.obj("available", !channels.containsKey(SignIn.key(Json.str(json, "path"))));
                case "create_channel":
                case "update_channel":
                    return channelSettings(me, command, json);
                case "get_emergencies":
                    return emergencies(json);
                case "get_calls":
                case "take_call":
                case "end_call":
                    return dispatch(me, command, json);
                case "create_conversation":
                case "add_to_conversation":
                case "rename_conversation":
                case "leave_conversation":
                    return conversation(me, command, json, f, origin);
                case "update_location":
                    me.location = json;
                    return Json.obj();
                case "vote":
                    return vote(me, json);
                case "update_profile":
                    return updateProfile(me, json);
                case "image_review":
                    return imageReview(me, json);
                case "sleep":
                case "wake":
                    sender.asleep = command.equals("sleep");
                    return Json.obj();
                default:
                    // enable_udp, channel_report_mute and other
                    // settings keep no state here.
                    return Json.obj();
            }
        }
    }

    private static Map<String, Object> notSignedIn() {
        return Json.obj("error", "not signed in");
    }

    private Map<String, Object> logon(Map<String, Object> json) {
        String name = Json.str(json, "username");
        String token = signIn.signIn(name, Json.str(json, "password"));
        if (token == null) {
            return Json.obj("error", "invalid username or password");
        }
        Account a = accounts.get(SignIn.key(name));
        synchronized (this) {
            List<Object> contacts = new ArrayList<>();
            for (String c : a.contacts) {
                Account other = accounts.get(SignIn.key(c));
                contacts.add(Json.obj("name", c, "full_name", other == null ? "" : other.fullName));
            }
            List<Object> chans = new ArrayList<>();
            for (String c : a.channels) {
                Channel ch = channels.get(SignIn.key(c));
                if (ch != null) {
                    chans.add(Json.obj("name", ch.name, "adhoc", ch.adhoc, "dispatch", ch.dispatch));
                }
            }
            return Json.obj("username", a.name, "full_name", a.fullName, "token", token,
                    "supernodes", List.of(address()), "contacts", contacts, "channels", chans);
        }
    }

    /** Sign-up: a free name gets an account with the password (as typed), e-mail and phone. */
    private synchronized Map<String, Object> createAccount(Map<String, Object> json) {
        String name = Json.str(json, "username");
        if (accounts.containsKey(SignIn.key(name)) || signIn.exists(name)) {
            return Json.obj("error", "username taken");
        }
        signIn.add(name, Json.str(json, "password"));
        Account a = addAccount(name, "");
        a.email = Json.str(json, "email");
        a.phone = Json.str(json, "phone");
        return Json.obj();
    }

    private Map<String, Object> publicKey(Map<String, Object> json) {
        String user = Json.str(json, "username");
        if (user.isEmpty()) {
            return Json.obj("public_key", crypto.publicKeyPem());
        }
        Account a = accounts.get(SignIn.key(user));
        if (a == null || a.publicKey.isEmpty()) {
            return Json.obj("error", "not found");
        }
        return Json.obj("public_key", a.publicKey, "clts", a.keyChanged);
    }

    private Map<String, Object> subscribe(Map<String, Object> json, LtFrame f, Origin origin) {
        String un = f.get("un");
        if (origin.conn == null || !signIn.check(un, f.get("nw"))) {
            return Json.obj("error", "not authorized");
        }
        Account a = accounts.get(SignIn.key(un));
        Session s;
        try {
            s = new Session(a, origin.conn, Json.str(json, "connection_cookie"));
        } catch (SocketException e) {
            return Json.obj("error", "no relay port");
        }
        synchronized (this) {
            // A new sign-in of the same account replaces the old session.
            for (Session old : sessions) {
                if (old.account == a) {
                    endSession(old);
                }
            }
            origin.conn.session = s;
            sessions.add(s);
            a.offlineEnabled = Json.bool(json, "enable_offline");
            if (a.status.equals("offline")) {
                a.status = "online";
            }
        }
        thread("lt relay " + a.name, () -> udpLoop(s.relay, s, null));
        Map<String, Object> r = Json.obj("location", List.of(s.route()),
                "mkey", Base64.getEncoder().encodeToString(crypto.randomBytes(16)),
                "omd", 60, "timestamp", System.currentTimeMillis() / 1000, "sf", 15, "mps", 262144,
                "buddy_list", buddyList(a));
        // The reply goes first; statuses and stored messages follow on the new pipe.
        reply(f, origin, r);
        synchronized (this) {
            for (Channel c : channels.values()) {
                if (c.connected.contains(a.name) && c.online.add(a.name)) {
                    notifyChannel(c);
                }
            }
            sendStatuses(s);
            notifyWatchers(a);
            for (LtFrame stored : a.offline) {
                s.deliver(stored);
            }
            a.offline.clear();
        }
        return null;
    }

    /** The account's list as the server keeps it, as a nested JSON text (the app's ContactList.load reads it). */
    private synchronized String buddyList(Account a) {
        List<Object> list = new ArrayList<>();
        for (String c : a.contacts) {
            Account u = accounts.get(SignIn.key(c));
            list.add(Json.obj("name", c, "full_name", a.listedNames.getOrDefault(SignIn.key(c), u == null ? "" : u.fullName)));
        }
        List<Object> settings = new ArrayList<>();
        for (String c : a.channels) {
            Channel ch = channels.get(SignIn.key(c));
            if (ch != null && !ch.adhoc) {
                list.add(Json.obj("name", ch.name, "full_name", a.listedNames.getOrDefault(SignIn.key(ch.name), ch.description), "channel", true));
            }
            // A dispatch channel's settings: its calls go to the account when it is a dispatcher.
            if (ch != null && ch.dispatch) {
                settings.add(Json.obj("channel", ch.name, "settings",
                        Json.obj("dispatch", true, "dispatcher", ch.dispatchers.contains(a.name))));
            }
        }
        List<Object> ignored = new ArrayList<>();
        for (String b : a.blocked) {
            ignored.add(Json.obj("name", b));
        }
        return Json.write(Json.obj("full_name", a.fullName, "contact_list", list, "ignore_list", ignored, "channels_settings", settings,
                "admin", a.admin, "settings", a.settings, "features", a.features));
    }

    private Map<String, Object> reconnect(Map<String, Object> json, Origin origin) {
        String cookie = Json.str(json, "connection_cookie");
        for (Session s : sessions) {
            if (s.cookie.equals(cookie) && origin.conn != null) {
                Conn old = s.pipe;
                s.pipe = origin.conn;
                origin.conn.session = s;
                if (old != null && old != origin.conn) {
                    old.session = null;
                    old.close();
                }
                long now = System.currentTimeMillis() / 1000;
                return Json.obj("status", "success", "clts", now, "cts", now);
            }
        }
        return Json.obj("error", "unknown connection");
    }

    private Map<String, Object> findNode(Map<String, Object> json, String un) {
        // Locations of the account's current sign-in, used by the app to kick it.
        Session s = sessionOf(un);
        List<Object> loc = new ArrayList<>();
        if (s != null) {
            loc.add(s.route());
        }
        return Json.obj("location", loc);
    }

    private void endSession(Session s) {
        synchronized (this) {
            if (!sessions.remove(s)) {
                return;
            }
            Account a = s.account;
            for (Channel c : channels.values()) {
                if (c.online.remove(a.name)) {
                    notifyChannel(c);
                }
            }
            a.lastSeen = System.currentTimeMillis() / 1000;
            if (sessionOf(a.name) == null) {
                a.status = "offline";
                notifyWatchers(a);
            }
        }
        s.close();
    }

    // ---- presence -----------------------------------------------------------------------------

    private Map<String, Object> statusUpdate(Account me, Map<String, Object> json) {
        me.status = Json.str(json, "status").isEmpty() ? "online" : Json.str(json, "status");
        me.statusMessage = Json.str(json, "status_message");
        String key = Json.str(json, "public_key");
        if (!key.isEmpty() && !key.equals(me.publicKey)) {
            me.publicKey = key;
            me.keyChanged = System.currentTimeMillis() / 1000;
        }
        Map<String, Object> extra = new LinkedHashMap<>();
        for (String k : new String[] {"codec", "platform", "v", "f", "df", "images", "profile_ts", "language", "cr"}) {
            if (json.containsKey(k)) {
                extra.put(k, json.get(k));
            }
        }
        me.statusExtra = extra;
        notifyWatchers(me);
        return Json.obj();
    }

    /** The presence of a user as its contacts see it. */
    private Map<String, Object> userStatus(Account u) {
        Session s = sessionOf(u.name);
        Map<String, Object> m = Json.obj("command", "status", "username", u.name);
        if (s != null) {
            m.put("status", u.status);
            m.put("location", List.of(s.route()));
        } else if (u.offlineEnabled) {
            // Signed out with offline messages on: reachable through the server.
            m.put("status", "standby");
            m.put("location", List.of(offlineRoute(u)));
        } else {
            m.put("status", "offline");
        }
        m.put("status_message", u.statusMessage);
        if (!u.publicKey.isEmpty()) {
            m.put("public_key", u.publicKey);
        }
        m.putAll(u.statusExtra);
        return m;
    }

    private String offlineRoute(Account u) {
        return u.mailbox != null ? mailboxRoute(u) : address() + " 30";
    }

    /** A channel as the viewer sees it: "online" while the viewer is connected to it. */
    private Map<String, Object> channelStatus(Channel c, Account viewer) {
        Map<String, Object> m = Json.obj("command", "status", "name", c.name,
                "status", c.online.contains(viewer.name) ? "online" : "offline",
                "users_online", c.online.size(), "location", List.of(channelRoute(c)),
                "public_key", crypto.publicKeyPem(), "role", role(c, viewer.name), "votes", votesLeft(c, viewer.name));
        // Its type as bits (2 broadcast, 4 protected, 8 protected+), with 1 for a password.
        m.put("channel_options", (c.options > 0 ? 1 << c.options : 0) | (c.passhash.isEmpty() ? 0 : 1));
        Map<String, Object> saved = savedProfiles.get("channel:" + SignIn.key(c.name));
        // Whom its settings let send images (open, premod, admin): open, the settings' default,
        // until its owner saves them.
        m.put("img", "open");
        if (saved != null) {
            // The version of its settings (profile) as its owner last saved them.
            m.put("profile_ts", saved.get("ts"));
            if (saved.get("img") != null) {
                m.put("img", saved.get("img"));
            }
        }
        if (c.blocked.containsKey(viewer.name)) {
            m.put("error", "blocked");
            m.put("release", c.blocked.get(viewer.name));
        }
        return m;
    }

    /** The stand-in's own rule: a member has this many votes standing at once in a channel. */
    private static final int VOTES = 5;

    private static int votesLeft(Channel c, String user) {
        int used = 0;
        for (Map<String, Integer> v : c.votes.values()) {
            used += v.containsKey(user) ? 1 : 0;
        }
        return VOTES - used;
    }

    /**
     * A member's vote on an image of the channel ("vid"): like, unlike or remove. The image's
     * counts and the votes the member has left come back.
     */
    private Map<String, Object> vote(Account me, Map<String, Object> json) {
        Channel c = channels.get(SignIn.key(Json.str(json, "to")));
        if (c == null || !c.members.contains(me.name)) {
            return Json.obj("error", "not found");
        }
        Map<String, Integer> v = c.votes.computeIfAbsent(Json.str(json, "vid"), k -> new LinkedHashMap<>());
        String action = Json.str(json, "action");
        if (action.equals("remove")) {
            v.remove(me.name);
        } else if (v.containsKey(me.name) || votesLeft(c, me.name) > 0) {
            v.put(me.name, action.equals("like") ? 1 : -1);
        } else {
            return Json.obj("error", "no votes left");
        }
        int likes = 0;
        for (int x : v.values()) {
            likes += x > 0 ? 1 : 0;
        }
        return Json.obj("like", likes, "unlike", v.size() - likes, "votes", votesLeft(c, me.name));
    }

    private int role(Channel c, String user) {
        int r = 0;
        if (c.owner.equalsIgnoreCase(user)) r |= ROLE_OWNER;
        if (c.admins.contains(user)) r |= ROLE_ADMIN;
        if (c.moderators.contains(user)) r |= ROLE_MODER;
        if (c.trusted.contains(user)) r |= ROLE_TRUST;
        if (c.muted.containsKey(user)) r |= ROLE_MUTED;
        if (c.dispatchers.contains(user)) r |= ROLE_DISPATCHER;
        return r;
    }

    private void sendStatuses(Session s) {
        Account a = s.account;
        for (String c : a.contacts) {
            Account u = accounts.get(SignIn.key(c));
            if (u != null) {
                s.deliver(push(NAME, userStatus(u)));
            }
        }
        for (String c : a.channels) {
            Channel ch = channels.get(SignIn.key(c));
            if (ch != null) {
                s.deliver(push(NAME, channelStatus(ch, a)));
            }
        }
    }

    private void notifyWatchers(Account u) {
        for (Session s : sessions) {
            if (s.account.contacts.contains(u.name)) {
                s.deliver(push(NAME, userStatus(u)));
            }
        }
    }

    private void notifyChannel(Channel c) {
        for (String m : c.members) {
            Session s = sessionOf(m);
            if (s != null) {
                s.deliver(push(NAME, channelStatus(c, s.account)));
            }
        }
    }

    private Map<String, Object> subscribeContacts(Session s, Map<String, Object> json) {
        Account me = s.account;
        for (String name : Json.names(json, "users")) {
            addUserContact(me, name);
        }
        for (String name : Json.names(json, "awaiting_auth")) {
            addUserContact(me, name);
        }
        for (String name : Json.names(json, "channels")) {
            Channel c = channels.get(SignIn.key(name));
            if (c != null && !c.blocked.containsKey(me.name)) {
                c.members.add(me.name);
                me.channels.add(c.name);
                s.deliver(push(NAME, channelStatus(c, me)));
            }
        }
        return Json.obj();
    }

    private void addUserContact(Account me, String name) {
        Account u = accounts.get(SignIn.key(name));
        if (u == null || u == me) {
            return;
        }
        me.contacts.add(u.name);
        pushTo(me.name, push(NAME, userStatus(u)));
        if (!u.contacts.contains(me.name)) {
            // The other side learns of the request through its contact list changing.
            u.contacts.add(me.name);
            Session other = sessionOf(u.name);
            if (other != null) {
                other.deliver(push(NAME, userStatus(me)));
                InetSocketAddress peer = other.udpPeer;
                if (peer != null && other.udpVia != null) {
                    byte[] al = "AL ".getBytes(StandardCharsets.US_ASCII);
                    send(other.udpVia, al, al.length, peer);
                }
            }
        }
    }

    // ---- contacts and channels ----------------------------------------------------------------

    private Map<String, Object> addContact(Account me, Map<String, Object> json) {
        String name = Json.str(json, "name");
        if (!Json.bool(json, "channel")) {
            if (!accounts.containsKey(SignIn.key(name))) {
                return Json.obj("error", "not found");
            }
            addUserContact(me, name);
            return Json.obj();
        }
        Channel c = channels.get(SignIn.key(name));
        if (c == null) {
            return Json.obj("error", "not found");
        }
        if (!c.passhash.isEmpty() && !c.passhash.equals(Json.str(json, "passhash"))) {
            return Json.obj("error", "invalid password");
        }
        if (c.blocked.containsKey(me.name)) {
            return Json.obj("error", "blocked");
        }
        c.members.add(me.name);
        me.channels.add(c.name);
        pushTo(me.name, push(NAME, channelStatus(c, me)));
        return Json.obj();
    }

    private Map<String, Object> removeContact(Account me, Map<String, Object> json) {
        String name = Json.str(json, "name");
        Channel c = channels.get(SignIn.key(name));
        if (c != null && (Json.bool(json, "channel") || Json.str(json, "command").equals("remove_channel"))) {
            c.members.remove(me.name);
            c.online.remove(me.name);
            c.connected.remove(me.name);
            me.channels.remove(c.name);
            notifyChannel(c);
            return Json.obj("clts", System.currentTimeMillis() / 1000);
        }
        me.contacts.removeIf(n -> n.equalsIgnoreCase(name));
        return Json.obj();
    }

    private Map<String, Object> editBuddyList(Account me, Map<String, Object> json) {
        Object v = json.get("value");
        if (!(v instanceof Map)) {
            return Json.obj("error", "bad value");
        }
        Map<?, ?> value = (Map<?, ?>) v;
        if (value.get("full_name") != null && !Json.str(json, "name").equalsIgnoreCase(me.name)) {
            me.listedNames.put(SignIn.key(Json.str(json, "name")), String.valueOf(value.get("full_name")));
            return Json.obj();
        }
        if (Json.str(json, "item").equals("user")) {
            if (json.get("name") != null && Json.str(json, "name").equalsIgnoreCase(me.name) && value.get("full_name") != null) {
                me.fullName = String.valueOf(value.get("full_name"));
            }
            return Json.obj();
        }
        Channel c = channels.get(SignIn.key(Json.str(json, "name")));
        if (c == null) {
            return Json.obj("error", "not found");
        }
        if ((role(c, me.name) & (ROLE_OWNER | ROLE_ADMIN)) == 0) {
            return Json.obj("error", "not authorized");
        }
        if (value.containsKey("passwordonlyhash")) {
            Object h = value.get("passwordonlyhash");
            c.passhash = h == null ? "" : String.valueOf(h);
        }
        return Json.obj();
    }

    private Map<String, Object> channelConnect(Account me, Map<String, Object> json) {
        Channel c = channels.get(SignIn.key(Json.str(json, "name")));
        if (c == null) {
            return Json.obj("error", "not found");
        }
        if (c.blocked.containsKey(me.name)) {
            return Json.obj("error", "blocked", "release", c.blocked.get(me.name));
        }
        if (!c.passhash.isEmpty() && !c.members.contains(me.name) && !c.passhash.equals(Json.str(json, "passhash"))) {
            return Json.obj("error", "invalid password");
        }
        c.members.add(me.name);
        me.channels.add(c.name);
        c.online.add(me.name);
        c.connected.add(me.name);
        notifyChannel(c);
        return Json.obj();
    }

    /**
     * create_channel makes a channel the sender owns (code 14 when the name is taken);
     * update_channel changes an owned channel's description, type, protection and password hash.
     */
    private Map<String, Object> channelSettings(Account me, String command, Map<String, Object> json) {
        String name = Json.str(json, "name");
        Channel c = channels.get(SignIn.key(name));
        if ("create_channel".equals(command)) {
            if (name.isEmpty() || c != null) {
                return Json.obj("error", "channel exists", "code", 14);
            }
            c = addChannel(name, me.name, false, java.util.Collections.singletonList(me.name));
        } else if (c == null) {
            return Json.obj("error", "not found");
        } else if (!c.owner.equals(me.name) && !c.admins.contains(me.name)) {
            return Json.obj("error", "not allowed");
        }
        c.description = Json.str(json, "description");
        c.options = (int) Json.num(json, "type", c.options);
        if (json.containsKey("password_protected") && !Json.bool(json, "password_protected")) {
            c.passhash = "";
        } else if (json.containsKey("password")) {
            c.passhash = Json.str(json, "password");
        }
        notifyChannel(c);
        return Json.obj();
    }

    private Map<String, Object> channelDisconnect(Account me, String name) {
        Channel c = channels.get(SignIn.key(name));
        if (c != null && c.connected.remove(me.name) | c.online.remove(me.name)) {
            notifyChannel(c);
        }
        return Json.obj();
    }

    private Map<String, Object> channelInvite(Account me, Map<String, Object> json) {
        Channel c = channels.get(SignIn.key(Json.str(json, "name")));
        if (c == null) {
            return Json.obj("error", "not found");
        }
        for (String user : Json.names(json, "users")) {
            pushTo(user, push(me.name, Json.obj("command", "channel_invite", "name", c.name, "from", me.name,
                    "passhash", c.passhash)));
        }
        return Json.obj();
    }

    private Map<String, Object> subscribers(Map<String, Object> json) {
        // Members ask at the channel's location (its name then is in "to"); a private owner names it.
        Channel c = channels.get(SignIn.key(Json.str(json, "channel").isEmpty() ? Json.str(json, "to") : Json.str(json, "channel")));
        if (c == null) {
            return Json.obj("error", "not found");
        }
        List<Object> on = new ArrayList<>();
        List<Object> off = new ArrayList<>();
        for (String m : c.members) {
            // Offline members go by name alone, as the app reads them.
            if (c.online.contains(m)) {
                on.add(Json.obj("n", m, "r", role(c, m), "u", 0));
            } else {
                off.add(m);
            }
        }
        return Json.obj("users_online", on.size(), "subscribers", on, "users_offline", off.size(), "subscribers_offline", off);
    }

    private Map<String, Object> admins(Map<String, Object> json) {
        Channel c = channels.get(SignIn.key(Json.str(json, "name")));
        if (c == null) {
            return Json.obj("error", "not found");
        }
        // Who holds each role, online or not; an admin is no moderator.
        List<Object> moderators = new ArrayList<>(c.moderators);
        moderators.removeAll(c.admins);
        return Json.obj("admins", new ArrayList<Object>(c.admins), "moderators", moderators);
    }

    private Map<String, Object> userList(String command, Map<String, Object> json) {
        Channel c = channels.get(SignIn.key(Json.str(json, "name")));
        if (c == null) {
            return Json.obj("error", "not found");
        }
        String filter = Json.str(json, "filter").toLowerCase(Locale.ROOT);
        int offset = (int) Json.num(json, "offset", 0);
        int limit = (int) Json.num(json, "limit", 100);
        List<Map<String, Object>> all = new ArrayList<>();
        switch (command) {
            case "get_blocked_ex":
                c.blocked.forEach((n, until) -> all.add(Json.obj("n", n, "m", "", "t", c.since.get("block:" + n), "r", until)));
                break;
            case "get_muted_ex":
                c.muted.forEach((n, until) -> all.add(Json.obj("n", n, "m", "", "t", c.since.get("mute:" + n), "r", until)));
                break;
            case "get_trusted_ex":
                // As the blocked list's entries, with no release time ("r" 0).
                c.trusted.forEach(n -> all.add(Json.obj("n", n, "m", "", "t", 0, "r", 0)));
                break;
            default:
                c.alertLevels.forEach((n, level) -> all.add(Json.obj("n", n, "l", level, "r", role(c, n))));
        }
        all.removeIf(e -> !filter.isEmpty() && !Json.str(e, "n").toLowerCase(Locale.ROOT).contains(filter));
        List<Map<String, Object>> page = all.subList(Math.min(offset, all.size()), Math.min(offset + Math.max(limit, 0), all.size()));
        switch (command) {
            case "get_blocked_ex":
                return Json.obj("users_blocked", all.size(), "blocked", new ArrayList<>(page));
            case "get_muted_ex":
                return Json.obj("users_muted", all.size(), "muted", new ArrayList<>(page));
            case "get_trusted_ex":
                return Json.obj("trusted_users", all.size(), "trusted", new ArrayList<>(page));
            default:
                return Json.obj("total", all.size(), "users", new ArrayList<>(page));
        }
    }

    private Map<String, Object> userDetails(Map<String, Object> json) {
        Channel c = channels.get(SignIn.key(Json.str(json, "name")));
        if (c == null) {
            return Json.obj("error", "not found");
        }
        List<Object> users = new ArrayList<>();
        for (String u : Json.names(json, "username")) {
            users.add(Json.obj("n", u, "r", role(c, u), "b", c.blocked.containsKey(u)));
        }
        return Json.obj("users", users);
    }

    @SuppressWarnings("fallthrough")
    private Map<String, Object> moderate(Account me, String command, Map<String, Object> json) {
        // The app sends moderation to the channel's location, which names the channel ("to").
        String name = Json.str(json, "name");
        Channel c = channels.get(SignIn.key(name.isEmpty() ? Json.str(json, "to") : name));
        if (c == null) {
            return Json.obj("error", "not found");
        }
        int mine = role(c, me.name);
        if ((mine & (ROLE_OWNER | ROLE_ADMIN | ROLE_MODER)) == 0) {
            return Json.obj("error", "not authorized");
        }
        String user = Json.str(json, "username");
        long duration = Json.num(json, "duration", 0);
        long until = duration > 0 ? System.currentTimeMillis() / 1000 + duration : 0;
        switch (command) {
            case "add_admin": c.admins.add(user); break;
            case "remove_admin": c.admins.remove(user); break;
            case "add_moderator": c.moderators.add(user); break;
            case "remove_moderator": c.moderators.remove(user); break;
            case "add_trusted": c.trusted.add(user); break;
            case "remove_trusted": c.trusted.remove(user); break;
            case "channel_mute": c.muted.put(user, until); c.since.put("mute:" + user, System.currentTimeMillis() / 1000); break;
            case "channel_unmute": c.muted.remove(user); break;
            case "channel_unblock": c.blocked.remove(user); break;
            case "channel_block":
                c.blocked.put(user, until);
                c.since.put("block:" + user, System.currentTimeMillis() / 1000);
                // fall through: a blocked user is also taken off the channel
            default:
                c.online.remove(user);
                c.connected.remove(user);
                Session s = sessionOf(user);
                if (s != null) {
                    s.deliver(push(NAME, channelStatus(c, s.account)));
                }
        }
        notifyChannel(c);
        return Json.obj();
    }

    private Map<String, Object> channelAlert(Account me, Map<String, Object> json, boolean set) {
        Channel c = channels.get(SignIn.key(Json.str(json, "name")));
        if (c == null) {
            return Json.obj("error", "not found");
        }
        if (set) {
            c.alertLevels.put(me.name, (int) Json.num(json, "level", 0));
        }
        return Json.obj("level", c.alertLevels.getOrDefault(me.name, 0));
    }

    private Map<String, Object> findUsername(Map<String, Object> json) {
        List<Object> names = new ArrayList<>(), phones = new ArrayList<>(), emails = new ArrayList<>(), seen = new ArrayList<>();
        Set<String> wantedPhones = new LinkedHashSet<>(Json.names(json, "phone"));
        Set<String> wantedEmails = new LinkedHashSet<>();
        for (String e : Json.names(json, "email")) {
            wantedEmails.add(e.toLowerCase(Locale.ROOT));
        }
        // The add-user search asks by "username" alone: the account of that name.
        Account named = accounts.get(SignIn.key(Json.str(json, "username")));
        for (Account a : accounts.values()) {
            boolean byPhone = !a.phone.isEmpty() && wantedPhones.contains(a.phone);
            boolean byEmail = !a.email.isEmpty() && wantedEmails.contains(a.email.toLowerCase(Locale.ROOT));
            if (byPhone || byEmail || a == named) {
                names.add(a.name);
                phones.add(byPhone ? a.phone : "");
                emails.add(byEmail ? a.email : "");
                seen.add(sessionOf(a.name) != null ? System.currentTimeMillis() / 1000 : a.lastSeen);
            }
        }
        return Json.obj("username", names, "phone", phones, "email", emails, "last_seen", seen);
    }

    /**
     * A saved user or channel (its owner's or an admin's) profile is kept with a new version
     * ("ts"), without which the app drops it; it comes back in the answer, a channel's members
     * get its status (the new version), and get_metadata hands it out.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> updateProfile(Account me, Map<String, Object> json) {
        Map<String, Object> p = json.get("profile") instanceof Map
                ? new LinkedHashMap<>((Map<String, Object>) json.get("profile")) : new LinkedHashMap<>();
        String channel = Json.str(p, "channel");
        String key = channel.isEmpty() ? "user:" + SignIn.key(me.name) : "channel:" + SignIn.key(channel);
        Channel c = channels.get(SignIn.key(channel));
        if (!channel.isEmpty() && (c == null || (role(c, me.name) & (ROLE_OWNER | ROLE_ADMIN)) == 0)) {
            return Json.obj("error", "not authorized");
        }
        if (channel.isEmpty()) {
            p.put("user", me.name);
        }
        p.put("ts", Math.max(System.currentTimeMillis(), Json.num(savedProfiles.getOrDefault(key, Map.of()), "ts", 0) + 1));
        savedProfiles.put(key, p);
        if (c != null) {
            notifyChannel(c);
        }
        return Json.obj("profile", p);
    }

    private Map<String, Object> metadata(Map<String, Object> json) {
        List<Object> users = new ArrayList<>();
        for (String u : Json.names(json, "users")) {
            Account a = accounts.get(SignIn.key(u));
            if (a != null) {
                Map<String, Object> m = Json.obj("user", a.name, "full_name", a.fullName, "ts", 0);
                m.putAll(savedProfiles.getOrDefault("user:" + SignIn.key(a.name), Map.of()));
                users.add(m);
            }
        }
        List<Object> chans = new ArrayList<>();
        for (String n : Json.names(json, "channels")) {
            Channel c = channels.get(SignIn.key(n));
            if (c != null) {
                Map<String, Object> m = Json.obj("channel", c.name, "description", c.description, "owner", c.owner,
                        "subscribers", c.members.size(), "online", c.online.size(), "ts", 0);
                m.putAll(savedProfiles.getOrDefault("channel:" + SignIn.key(c.name), Map.of()));
                chans.add(m);
            }
        }
        return Json.obj("users", users, "channels", chans);
    }

    /**
     * An ad hoc group's members are joined to it (connected) as they are added; the members see
     * its status after the reply, as at sign-in (the app connects a group it made or joined).
     */
    private Map<String, Object> conversation(Account me, String command, Map<String, Object> json, LtFrame f, Origin origin) {
        // The app names the conversation by its "id".
        String name = json.containsKey("id") ? Json.str(json, "id") : Json.str(json, "name");
        Channel c;
        switch (command) {
            case "create_conversation":
                name = "c##" + Long.toHexString(ids.incrementAndGet());
                c = channels.computeIfAbsent(SignIn.key(name), Channel::new);
                c.adhoc = true;
                c.owner = me.name;
                c.description = Json.str(json, "conversation_name");
                c.members.add(me.name);
                c.connected.add(me.name);
                c.online.add(me.name);
                me.channels.add(c.name);
                break;
            default:
                c = channels.get(SignIn.key(name));
                if (c == null || !c.adhoc) {
                    return Json.obj("error", "not found");
                }
        }
        if (command.equals("rename_conversation")) {
            c.description = Json.str(json, "conversation_name");
        } else if (command.equals("leave_conversation")) {
            c.members.remove(me.name);
            c.connected.remove(me.name);
            c.online.remove(me.name);
            me.channels.remove(c.name);
        } else {
            for (String u : Json.names(json, "users")) {
                Account a = accounts.get(SignIn.key(u));
                if (a != null) {
                    c.members.add(a.name);
                    c.connected.add(a.name);
                    if (sessionOf(a.name) != null) {
                        c.online.add(a.name);
                    }
                    a.channels.add(c.name);
                    pushTo(a.name, push(NAME, channelStatus(c, a)));
                }
            }
        }
        reply(f, origin, Json.obj("name", c.name, "id", c.name, "conversation_name", c.description, "users_count", c.members.size(),
                "participants", new ArrayList<>(c.members)));
        notifyChannel(c);
        return null;
    }

    // ---- messages -----------------------------------------------------------------------------

    /**
     * A message the sender sent to the server's own location: to a channel it goes to every
     * signed-in member but the sender, with "author" added; to a user it goes to that user, or
     * waits for the user's next sign-in. History and dispatch calls are kept from it.
     */
    private Map<String, Object> relay(Account me, String command, Map<String, Object> json, LtFrame f) {
        String to = Json.str(json, "to");
        if (to.isEmpty()) {
            to = Json.str(json, "for");
        }
        Channel c = channels.get(SignIn.key(to));
        long vid = ids.incrementAndGet();
        String messageId = Json.str(json, "message_id");
        if (c == null) {
            Account u = accounts.get(SignIn.key(to));
            if (u == null) {
                return Json.obj("error", "not found");
            }
            if (u.blocked.contains(me.name)) {
                return Json.obj("error", "blocked");
            }
            LtFrame copy = f.copy();
            copy.headers.remove("to");
            // The message goes on with the server's id for it ("rid"), as its history keeps it.
            Map<String, Object> body = new LinkedHashMap<>(json);
            body.put("rid", vid);
            copy.body = Json.write(body).getBytes(StandardCharsets.UTF_8);
            if (!deliverOrStore(u, copy)) {
                return Json.obj("error", "inbox full");
            }
            if (command.equals("message") || command.equals("message_setup")) {
                voices.put(me.name + "/" + messageId, new Voice(me.name, List.of(u.name), true));
            }
            record(me.name, u.name, command, json, vid);
            return Json.obj("recipients", 1, "vid", String.valueOf(vid), "rid", vid, "status", "success");
        }
        if (!c.members.contains(me.name)) {
            return Json.obj("error", "not a member");
        }
        if (c.blocked.containsKey(me.name) || c.muted.containsKey(me.name)) {
            return Json.obj("error", "muted");
        }
        List<String> recipients = new ArrayList<>();
        for (String m : c.online.isEmpty() ? c.members : c.online) {
            if (!m.equalsIgnoreCase(me.name) && sessionOf(m) != null) {
                recipients.add(m);
            }
        }
        Map<String, Object> out = new LinkedHashMap<>(json);
        out.put("channel", c.name);
        c.lastTs = Math.max(System.currentTimeMillis() / 1000, c.lastTs + 1);
        out.put("ts", c.lastTs);
        out.put("author", me.name);
        out.put("vid", String.valueOf(vid));
        out.put("rid", vid);
        if (c.dispatch) {
            Long callId = callFor(c, me, command, json);
            if (callId != null) {
                out.put("call_id", callId);
            }
        }
        String wrapped = Json.str(json, "key");
        for (String m : recipients) {
            Account a = accounts.get(SignIn.key(m));
            Map<String, Object> copy = new LinkedHashMap<>(out);
            if (!wrapped.isEmpty()) {
                // The message key was wrapped for the channel (the server's key): wrap it again
                // for each member.
                String again = crypto.rewrap(wrapped, a.publicKey);
                if (again != null) {
                    copy.put("key", again);
                }
            }
            pushTo(m, push(me.name, copy));
        }
        if (command.equals("message") || command.equals("message_setup")) {
            voices.put(me.name + "/" + messageId, new Voice(me.name, recipients, false));
        }
        if (command.equals("emergency_start")) {
            c.emergencies.put(Json.str(json, "emergency_id"), out);
        } else if (command.equals("emergency_end")) {
            c.emergencies.remove(Json.str(json, "emergency_id"));
        }
        record(me.name, c.name, command, json, vid);
        return Json.obj("recipients", recipients.size(), "vid", String.valueOf(vid), "rid", vid, "status", "success");
    }

    private void fanOutAudio(String sender, String mid, int pid, int dur, byte[] data) {
        Voice v = voices.get(sender + "/" + mid);
        if (v == null) {
            return;
        }
        v.audio.add(data);
        if (v.item != null) {
            v.item.put("duration", v.audio.size() * v.packetMs);
        }
        LtFrame f = new LtFrame("a").set("mid", mid).set("pid", pid);
        if (dur >= 0) {
            f.set("dur", dur);
        }
        f.body = data;
        for (String r : v.recipients) {
            if (v.toUser) {
                deliverOrStore(accounts.get(SignIn.key(r)), f);
            } else {
                pushTo(r, f);
            }
        }
    }

    /**
     * History items as load_history returns them; kept per channel, or per pair of users. A voice
     * message's item names its kept audio ("media", served by SideServices) and gives its length in
     * ms ("duration").
     */
    private void record(String sender, String target, String command, Map<String, Object> json, long vid) {
        String type;
        switch (command) {
            case "message": type = "audio"; break;
            case "text_message":
            case "channel_text_message": type = "text"; break;
            case "image": type = "image"; break;
            case "alert":
            case "channel_alert": type = "alert"; break;
            case "send_location": type = "location"; break;
            default: return;
        }
        Map<String, Object> item = Json.obj("ts", System.currentTimeMillis() / 1000, "sender", sender, "type", type, "rid", vid);
        for (String k : new String[] {"codec", "codec_header", "duration", "text", "message", "media", "media_thumb", "level"}) {
            if (json.containsKey(k)) {
                item.put(k.equals("message") ? "text" : k, json.get(k));
            }
        }
        Voice v = type.equals("audio") ? voices.get(sender + "/" + Json.str(json, "message_id")) : null;
        if (v != null) {
            v.packetMs = (int) Json.num(json, "duration", 0);
            item.put("duration", 0);
            item.put("media", mediaBaseUrl + "v" + vid);
            voiceMedia.put("v" + vid, v);
            v.item = item;
        }
        Channel c = channels.get(SignIn.key(target));
        if (c != null) {
            item.put("recipients", c.online.size());
            c.history.add(item);
            return;
        }
        item.put("to", target);
        Channel pair = channels.computeIfAbsent("\u0000" + pairKey(sender, target), Channel::new);
        pair.history.add(item);
    }

    private static String pairKey(String a, String b) {
        String x = SignIn.key(a), y = SignIn.key(b);
        return x.compareTo(y) < 0 ? x + "\u0000" + y : y + "\u0000" + x;
    }

    private Map<String, Object> history(Account me, Map<String, Object> json) {
        List<Map<String, Object>> items;
        if (json.containsKey("channel")) {
            Channel c = channels.get(SignIn.key(Json.str(json, "channel")));
            if (c == null || !c.members.contains(me.name)) {
                return Json.obj("error", "not found");
            }
            items = c.history;
        } else {
            Channel pair = channels.get("\u0000" + pairKey(me.name, Json.str(json, "user")));
            items = pair == null ? List.of() : pair.history;
        }
        long start = Json.num(json, "start", 0), stop = Json.num(json, "stop", 0);
        int limit = (int) Json.num(json, "limit", 50);
        List<Map<String, Object>> out = new ArrayList<>();
        for (int i = items.size() - 1; i >= 0 && out.size() < limit; i--) {
            Map<String, Object> item = items.get(i);
            long ts = Json.num(item, "ts", 0);
            if ((start <= 0 || ts >= start) && (stop <= 0 || ts <= stop)) {
                out.add(0, item);
            }
        }
        return Json.obj("messages", out);
    }

    /**
     * A channel owner's, admin's or moderator's review of one of its images (the image's "vid"),
     * kept on its history item as an image message carries one ("approved", "reviewed_by").
     */
    private Map<String, Object> imageReview(Account me, Map<String, Object> json) {
        Channel c = channels.get(SignIn.key(Json.str(json, "to")));
        if (c == null || (role(c, me.name) & (ROLE_OWNER | ROLE_ADMIN | ROLE_MODER)) == 0) {
            return Json.obj("error", "not authorized");
        }
        for (Map<String, Object> item : c.history) {
            if (Json.str(item, "type").equals("image") && String.valueOf(item.get("rid")).equals(Json.str(json, "vid"))) {
                item.put("approved", Boolean.TRUE.equals(json.get("approved")));
                item.put("reviewed_by", me.name);
                return Json.obj();
            }
        }
        return Json.obj("error", "not found");
    }

    private Map<String, Object> emergencies(Map<String, Object> json) {
        Channel c = channels.get(SignIn.key(Json.str(json, "channel")));
        return Json.obj("emergencies", c == null ? List.of() : new ArrayList<>(c.emergencies.values()));
    }

    // ---- dispatch calls -----------------------------------------------------------------------

    private Long callFor(Channel c, Account me, String command, Map<String, Object> json) {
        if (c.dispatchers.contains(me.name)) {
            return json.get("call_id") instanceof Number ? ((Number) json.get("call_id")).longValue() : null;
        }
        Map<String, Object> call = null;
        for (Map<String, Object> existing : c.calls.values()) {
            if (Json.str(existing, "user").equals(me.name) && !Json.str(existing, "status").equals("ended")) {
                call = existing;
            }
        }
        if (call == null) {
            long id = ids.incrementAndGet();
            call = Json.obj("id", id, "user", me.name, "dispatcher", "", "status", "ringing",
                    "ts", System.currentTimeMillis() / 1000, "messages", new ArrayList<>(), "transfers", new ArrayList<>());
            c.calls.put(id, call);
        }
        @SuppressWarnings("unchecked")
        List<Object> messages = (List<Object>) call.get("messages");
        messages.add(Json.obj("type", command, "author", me.name, "author_full_name", me.fullName,
                "ts", System.currentTimeMillis() / 1000));
        callEvent(c, "call_update", Json.obj("call", call));
        return (Long) call.get("id");
    }

    private void callEvent(Channel c, String event, Map<String, Object> body) {
        Map<String, Object> m = new LinkedHashMap<>(body);
        m.put("command", event);
        m.put("channel", c.name);
        for (String d : c.dispatchers) {
            pushTo(d, push(NAME, m));
        }
    }

    private Map<String, Object> dispatch(Account me, String command, Map<String, Object> json) {
        Channel c = channels.get(SignIn.key(Json.str(json, "to").isEmpty() ? Json.str(json, "channel") : Json.str(json, "to")));
        if (c == null) {
            for (Channel ch : channels.values()) {
                if (ch.dispatch && ch.members.contains(me.name) && (c == null || ch.dispatchers.contains(me.name))) {
                    c = ch;
                }
            }
        }
        if (c == null || !c.dispatch) {
            return Json.obj("error", "not found");
        }
        if (!c.dispatchers.contains(me.name)) {
            return Json.obj("error", "not authorized");
        }
        if (command.equals("get_calls")) {
            List<Object> calls = new ArrayList<>();
            for (Map<String, Object> call : c.calls.values()) {
                if (!Json.str(call, "status").equals("ended")) {
                    calls.add(call);
                }
            }
            return Json.obj("calls", calls);
        }
        Map<String, Object> call = null;
        long id = Json.num(json, "id", -1);
        for (Map<String, Object> existing : c.calls.values()) {
            boolean match = id >= 0 ? Json.num(existing, "id", -2) == id : Json.str(existing, "user").equalsIgnoreCase(Json.str(json, "user"));
            if (match && !Json.str(existing, "status").equals("ended")) {
                call = existing;
            }
        }
        if (call == null) {
            return Json.obj("error", "not found");
        }
        if (command.equals("take_call")) {
            if (!Json.str(call, "dispatcher").isEmpty() && !Json.str(call, "dispatcher").equals(me.name)) {
                return Json.obj("error", "taken");
            }
            call.put("dispatcher", me.name);
            call.put("status", "answered");
            callEvent(c, "call_taken", Json.obj("id", call.get("id"), "dispatcher", me.name, "user", call.get("user")));
            return Json.obj("call", call);
        }
        call.put("status", "ended");
        callEvent(c, "call_ended", Json.obj("id", call.get("id"), "reason", json.get("reason")));
        return Json.obj();
    }

    /** Role holders of dispatch channels (called from the start configuration). */
    public synchronized void addDispatcher(String channel, String user) {
        Channel c = channels.get(SignIn.key(channel));
        if (c != null) {
            c.dispatchers.add(user);
        }
    }

    // ---- images -------------------------------------------------------------------------------

    /** upload_image_thumb gives the upload an id and names the server for the full image. */
    private void onUpload(LtFrame f, byte[] data, Origin origin) {
        String id = f.get("id");
        if (f.get("cmd").equals("upload_image_thumb") || id == null || id.isEmpty()) {
            id = Long.toHexString(ids.incrementAndGet());
            images.put(id, new byte[][] {null, data});
            reply(f, origin, Json.obj("id", id, "server", address()));
            return;
        }
        byte[][] stored = images.computeIfAbsent(id, k -> new byte[2][]);
        stored[0] = data;
        reply(f, origin, Json.obj("id", id, "url", mediaBaseUrl + id));
    }

    /** A kept voice message's audio, its packets one after the other; null when unknown. */
    public byte[] voice(String id) {
        Voice v = voiceMedia.get(id);
        if (v == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] packet : v.audio) {
            out.writeBytes(packet);
        }
        return out.toByteArray();
    }

    /** Stored image bytes: full image, or its thumbnail; null when unknown. */
    public byte[] image(String id, boolean thumb) {
        byte[][] stored = images.get(id);
        return stored == null ? null : stored[thumb ? 1 : 0];
    }

    void storeImage(String id, byte[] full, byte[] thumb) {
        images.put(id, new byte[][] {full, thumb});
    }

    String newId() {
        return Long.toHexString(ids.incrementAndGet());
    }

    // ---- access for the side services ---------------------------------------------------------

    /** Deletes a channel (team API); only its owner, an admin or the team's administrator may. */
    synchronized boolean removeChannel(String name, String by) {
        Channel c = channel(name);
        Account team = account(by);
        if (c == null || (role(c, by) & (ROLE_OWNER | ROLE_ADMIN)) == 0 && (team == null || !team.admin)) {
            return false;
        }
        channels.remove(SignIn.key(name));
        for (String m : c.members) {
            Account a = accounts.get(SignIn.key(m));
            if (a != null) {
                a.channels.remove(c.name);
                pushTo(m, push(NAME, Json.obj("command", "status", "name", c.name, "status", "offline",
                        "users_online", 0, "error", "channel_closed")));
            }
        }
        return true;
    }

    /** Takes a user off every channel of the team (team API). */
    synchronized boolean removeFromTeam(String user) {
        Account a = account(user);
        if (a == null) {
            return false;
        }
        for (String name : new ArrayList<>(a.channels)) {
            Channel c = channels.get(SignIn.key(name));
            if (c != null) {
                c.members.remove(a.name);
                c.online.remove(a.name);
                notifyChannel(c);
            }
        }
        a.channels.clear();
        return true;
    }

    synchronized List<Channel> channelList() {
        List<Channel> out = new ArrayList<>();
        for (Channel c : channels.values()) {
            if (!c.adhoc && !c.name.startsWith("\u0000")) {
                out.add(c);
            }
        }
        return out;
    }

    Channel channel(String name) {
        Channel c = channels.get(SignIn.key(name));
        return c == null || c.adhoc || c.name.startsWith("\u0000") ? null : c;
    }

    Account account(String name) {
        return accounts.get(SignIn.key(name));
    }

    SignIn signIn() {
        return signIn;
    }
}
