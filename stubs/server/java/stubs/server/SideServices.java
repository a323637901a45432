/*
 * Stand-in for the app's HTTPS side services at its placeholder hosts (*.example): the network's
 * server config (download/android-servers.config), channel search, suggestions and trending
 * (search host), channel names and keys (i.chat.example, i.site.example), categories and
 * languages, abuse reports (reports.service.example), invitations (invite.example), feedback
 * reports (<web>/report/), the news feed (news.acme.example), sign-in credentials (/app/aso and
 * the team API's /aso), team sessions, invitations and removals (team API), team sign-up (a
 * pending team, its e-mailed code, e-mail change; the verified team's creator gets an account and
 * a sign-in code), the BLE button list, the consumer upsell content and its images
 * (/consumerupsell/), stored media, and the values Firebase Remote Config fetches
 * (/remote-config). One HTTPS server on 127.0.0.1 answers every host; requests are told apart by
 * path.
 * Answers come from what the LT stand-in holds and from what was posted here.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

public final class SideServices {
    private final LtServer lt;
    private final String network;
    private final Map<String, String> asoCodes;
    private HttpServer server;

    /** What was posted: abuse reports, feedback reports, invitations, news items. */
    final List<Map<String, Object>> abuseReports = new CopyOnWriteArrayList<>();
    final List<Map<String, Object>> feedbackReports = new CopyOnWriteArrayList<>();
    final List<Map<String, Object>> invitations = new CopyOnWriteArrayList<>();
    final List<Map<String, Object>> teamInvitations = new CopyOnWriteArrayList<>();
    final List<Map<String, Object>> news = new CopyOnWriteArrayList<>();
    final List<Map<String, Object>> bleDevices = new CopyOnWriteArrayList<>();
    private final Map<String, String> teamSessions = new ConcurrentHashMap<>();
    /** Pending teams by id: creator, email, teamName, sessionId and the code last e-mailed. */
    private final Map<String, Map<String, Object>> pendingTeams = new ConcurrentHashMap<>();
    /** The consumer upsell files by name (/consumerupsell/<name>): content.json and its images. */
    final Map<String, byte[]> upsell = new ConcurrentHashMap<>();
    /** The channel categories the content host lists (/categories/list), as a test publishes them. */
    final List<Map<String, Object>> categories = new CopyOnWriteArrayList<>();
    /** The values the Firebase Remote Config stand-in fetches (/remote-config). */
    final Map<String, Object> remoteConfig = new ConcurrentHashMap<>();
    private final java.security.SecureRandom random = new java.security.SecureRandom();

    /** asoCodes maps a sign-in code (tenant) to the account whose credentials it hands out. */
    public SideServices(LtServer lt, String network, Map<String, String> asoCodes) {
        this.lt = lt;
        this.network = network;
        this.asoCodes = asoCodes;
    }

    /** On one loopback address (127.x.y.z), so that runs side by side can each take port 443; plain HTTP without tls (the remote config URL a test sets). */
    public void start(InetAddress address, int port, SSLContext tls) throws IOException {
        InetSocketAddress socket = new InetSocketAddress(address, port);
        server = tls == null ? HttpServer.create(socket, 50) : HttpsServer.create(socket, 50);
        if (tls != null) {
            ((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(tls));
        }
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "https stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The abuse reports posted so far (each with its "kind" path and "Sign" header). */
    public List<Map<String, Object>> abuseReports() {
        return abuseReports;
    }

    /** The invitations posted so far (from, to, channels), each with the code it was given. */
    public List<Map<String, Object>> invitations() {
        return invitations;
    }

    /** The team invitations posted so far (team, from, email, phone, token). */
    public List<Map<String, Object>> teamInvitations() {
        return teamInvitations;
    }

    /** The feedback (problem) reports posted so far, as their form fields. */
    public List<Map<String, Object>> feedbackReports() {
        return feedbackReports;
    }

    /** A consumer upsell file, as the content host publishes one. */
    public void putUpsellFile(String name, byte[] data) {
        upsell.put(name, data);
    }

    /** A channel category (code and display name), as the content host publishes one. */
    public void addCategory(String code, String displayName) {
        categories.add(Json.obj("code", code, "displayName", displayName));
    }

    /** A remote config value (null: none), as its console sets one. */
    public void setRemoteConfig(String key, Object value) {
        if (value == null) {
            remoteConfig.remove(key);
        } else {
            remoteConfig.put(key, value);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange x) throws IOException {
        try {
            String method = x.getRequestMethod();
            String path = x.getRequestURI().getPath();
            Map<String, String> q = query(x.getRequestURI().getRawQuery());
            byte[] body = readAll(x.getRequestBody());
            String host = x.getRequestHeaders().getFirst("Host");
            host = host == null ? "localhost" : host.replaceAll(":\\d+$", "");
            List<String> seg = new ArrayList<>();
            for (String s : path.split("/")) {
                if (!s.isEmpty()) {
                    seg.add(URLDecoder.decode(s, StandardCharsets.UTF_8));
                }
            }
            if (path.endsWith("/download/android-servers.config") && method.equals("GET")) {
                json(x, 200, Json.obj("network", network, "web", "https://" + host + "/", "domain", host,
                        "supernodes", List.of(lt.address()), "logins", List.of(lt.address()),
                        "use_auth_tokens", false));
            } else if (path.equals("/remote-config") && method.equals("GET")) {
                json(x, 200, new LinkedHashMap<>(remoteConfig));
            } else if (path.equals("/find_channels")) {
                json(x, 200, findChannels(q.getOrDefault("name", "")));
            } else if (path.equals("/suggest_query") || path.equals("/search_trending")) {
                json(x, 200, suggestions(path.equals("/suggest_query") ? q.getOrDefault("name", "") : null));
            } else if (path.equals("/channels-names")) {
                json(x, 200, channelNames(q));
            } else if (path.equals("/categories/list")) {
                json(x, 200, Json.obj("categories", new ArrayList<>(categories)));
            } else if (path.equals("/languages/list")) {
                json(x, 200, languages(q.getOrDefault("lang", "en")));
            } else if ((path.equals("/abusive-user") || path.equals("/abusive-channel")) && method.equals("POST")) {
                Map<String, Object> report = Json.object(new String(body, StandardCharsets.UTF_8));
                if (report == null) {
                    json(x, 400, Json.obj("error", "bad json"));
                    return;
                }
                report.put("kind", path.substring(1));
                report.put("sign", x.getRequestHeaders().getFirst("Sign"));
                abuseReports.add(report);
                json(x, 200, Json.obj());
            } else if (path.equals("/report/") || path.equals("/report")) {
                Map<String, Object> report = new LinkedHashMap<>(query(new String(body, StandardCharsets.UTF_8)));
                feedbackReports.add(report);
                json(x, 200, Json.obj());
            } else if (path.equals("/messages")) {
                news(x, method, q, body);
            } else if (seg.size() == 2 && seg.get(0).equals("consumerupsell")) {
                byte[] data = upsell.get(seg.get(1));
                send(x, data == null ? 404 : 200, "application/octet-stream", data == null ? new byte[0] : data);
            } else if (path.equals("/bluetoothle/list")) {
                json(x, 200, Json.obj("bluetoothle", new ArrayList<>(bleDevices)));
            } else if (seg.size() >= 2 && seg.get(seg.size() - 1).equals("credentials") && seg.contains("aso")) {
                credentials(x, seg.get(seg.size() - 2));
            } else if (!seg.isEmpty() && seg.get(0).equals("teams") && (seg.size() <= 2 || seg.get(2).equals("verification"))) {
                teamSignUp(x, method, seg, body);
            } else if (seg.size() >= 3 && seg.get(0).equals("teams")) {
                team(x, method, seg, body, host, q.containsKey("resend"));
            } else if (seg.size() >= 2 && seg.get(0).equals("media")) {
                byte[] data = seg.get(1).startsWith("v") ? lt.voice(seg.get(1))
                        : lt.image(seg.get(1), seg.size() > 2 && seg.get(2).equals("thumb"));
                send(x, data == null ? 404 : 200, "application/octet-stream", data == null ? new byte[0] : data);
            } else if (seg.size() == 1 && seg.get(0).equals("media") || seg.isEmpty() && host.startsWith("content")) {
                String id = lt.newId();
                lt.storeImage(id, body, body);
                json(x, 200, Json.obj("id", id, "url", "https://" + host + "/media/" + id));
            } else if (seg.isEmpty() && method.equals("POST")) {
                invite(x, body, host);
            } else if (seg.isEmpty() && method.equals("GET") && q.containsKey("username")) {
                json(x, 200, pendingInvitations(q.get("username")));
            } else {
                json(x, 404, Json.obj("error", "not found"));
            }
        } catch (RuntimeException e) {
            json(x, 500, Json.obj("error", e.toString()));
        }
    }

    private Map<String, Object> findChannels(String name) {
        String needle = name.toLowerCase(Locale.ROOT);
        List<Object> names = new ArrayList<>(), subscribers = new ArrayList<>(), owners = new ArrayList<>(),
                options = new ArrayList<>(), descriptions = new ArrayList<>(), online = new ArrayList<>();
        for (LtServer.Channel c : sorted()) {
            if (c.name.toLowerCase(Locale.ROOT).contains(needle) || c.description.toLowerCase(Locale.ROOT).contains(needle)) {
                names.add(c.name);
                subscribers.add(c.members.size());
                owners.add(c.owner);
                options.add(c.options | (c.passhash.isEmpty() ? 0 : 1));
                descriptions.add(c.description);
                online.add(c.online.size());
            }
        }
        return Json.obj("channel_list", names, "subscribers", subscribers, "owner", owners,
                "channel_options", options, "channel_description", descriptions, "channel_online", online);
    }

    /** Suggestions: names containing the text; trending (text null): the most active channels. */
    private List<Object> suggestions(String text) {
        List<Object> out = new ArrayList<>();
        for (LtServer.Channel c : sorted()) {
            if (text == null || c.name.toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT))) {
                out.add(Json.obj("text", c.name));
            }
            if (out.size() >= 10) {
                break;
            }
        }
        return out;
    }

    private List<LtServer.Channel> sorted() {
        List<LtServer.Channel> list = lt.channelList();
        list.sort(Comparator.comparingInt((LtServer.Channel c) -> -c.online.size())
                .thenComparingInt(c -> -c.members.size()).thenComparing(c -> c.name));
        return list;
    }

    /** A channel's short key, as channel links carry it. */
    static String channelKey(String name) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(name.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(d, 0, 5);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private List<Object> channelNames(Map<String, String> q) {
        List<Object> out = new ArrayList<>();
        for (String item : q.getOrDefault("channels", "").split(",")) {
            if (item.isEmpty()) {
                continue;
            }
            if ("true".equals(q.get("iskey"))) {
                for (LtServer.Channel c : lt.channelList()) {
                    if (channelKey(c.name).equalsIgnoreCase(item)) {
                        out.add(Json.obj("channel", c.name, "key", item));
                    }
                }
            } else {
                LtServer.Channel c = lt.channel(item);
                if (c != null) {
                    out.add(Json.obj("channel", c.name, "key", channelKey(c.name)));
                }
            }
        }
        return out;
    }

    private Map<String, Object> languages(String lang) {
        Locale display = Locale.forLanguageTag(lang);
        List<Object> out = new ArrayList<>();
        String[] codes = Locale.getISOLanguages();
        java.util.Arrays.sort(codes);
        for (String code : codes) {
            out.add(Json.obj("code", code, "displayName", new Locale(code).getDisplayLanguage(display)));
        }
        return Json.obj("languages", out);
    }

    private void news(HttpExchange x, String method, Map<String, String> q, byte[] body) throws IOException {
        if (method.equals("POST")) {
            Map<String, Object> item = Json.object(new String(body, StandardCharsets.UTF_8));
            if (item == null) {
                json(x, 400, Json.obj("error", "bad json"));
                return;
            }
            addNews(Json.str(item, "content"), Json.str(item, "image"));
            json(x, 200, Json.obj());
            return;
        }
        long since = 0;
        try {
            since = Long.parseLong(q.getOrDefault("since", "0"));
        } catch (NumberFormatException ignored) {
        }
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> n : news) {
            if (Json.num(n, "ts", 0) > since) {
                items.add(n);
            }
        }
        json(x, 200, Json.obj("ts", System.currentTimeMillis() / 1000, "presentation", Json.obj("name", "News"),
                "messages", items));
    }

    public void addNews(String content, String image) {
        news.add(Json.obj("id", (long) news.size() + 1, "ts", System.currentTimeMillis() / 1000,
                "content", content, "image", image));
    }

    private void credentials(HttpExchange x, String code) throws IOException {
        String user = asoCodes.get(code);
        String password = user == null ? null : lt.signIn().password(user);
        if (password == null) {
            json(x, 404, Json.obj("error", "not found"));
            return;
        }
        json(x, 200, Json.obj("username", user, "password", password, "network", network));
    }

    private void invite(HttpExchange x, byte[] body, String host) throws IOException {
        Map<String, Object> inv = Json.object(new String(body, StandardCharsets.UTF_8));
        if (inv == null || Json.str(inv, "from").isEmpty()) {
            json(x, 400, Json.obj("error", "bad json"));
            return;
        }
        String code = lt.newId();
        inv.put("code", code);
        invitations.add(inv);
        List<Object> usernames = new ArrayList<>(), others = new ArrayList<>();
        for (String to : Json.names(inv, "to")) {
            (lt.account(to) != null ? usernames : others).add(to);
        }
        json(x, 200, Json.obj("url", "https://" + host + "/i/" + code, "code", code,
                "usernames", usernames, "numbers", others));
    }

    private List<Object> pendingInvitations(String user) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> inv : invitations) {
            for (String to : Json.names(inv, "to")) {
                if (to.equalsIgnoreCase(user)) {
                    out.add(Json.obj("from", inv.get("from"), "code", inv.get("code"),
                            "channels", inv.getOrDefault("channels", List.of())));
                }
            }
        }
        return out;
    }

    /** The member a team API session was given to; null for none. */
    public String teamSessionUser(String sessionId) {
        return teamSessions.get(sessionId);
    }

    /** The code last e-mailed for the pending team of this address; null for none. */
    public String teamCode(String email) {
        for (Map<String, Object> t : pendingTeams.values()) {
            if (email.equals(t.get("email"))) {
                return (String) t.get("code");
            }
        }
        return null;
    }

    /**
     * Team sign-up: POST /teams makes a pending team (its id the team name's letters and digits)
     * and e-mails a code; with its session, PATCH /teams/{id} changes the address, POST
     * /teams/{id}/verification e-mails a new code, and POST /teams/{id}/verification/{code}
     * creates the team: its creator (user name: the address) gets an account and a sign-in code.
     */
    private void teamSignUp(HttpExchange x, String method, List<String> seg, byte[] body) throws IOException {
        if (seg.size() == 1 && method.equals("POST")) {
            Map<String, Object> req = Json.object(new String(body, StandardCharsets.UTF_8));
            String id = req == null ? "" : Json.str(req, "teamName").toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
            if (id.isEmpty() || Json.str(req, "email").isEmpty()) {
                json(x, 400, Json.obj("message", "team name and e-mail required"));
                return;
            }
            byte[] raw = new byte[16];
            random.nextBytes(raw);
            req.put("sessionId", HexFormat.of().formatHex(raw));
            req.put("code", newCode());
            pendingTeams.put(id, req);
            json(x, 200, Json.obj("teamId", id, "sessionId", req.get("sessionId")));
            return;
        }
        Map<String, Object> team = pendingTeams.get(seg.get(1));
        if (team == null || !team.get("sessionId").equals(x.getRequestHeaders().getFirst("Session-Id"))) {
            json(x, 401, Json.obj("message", "not authorized"));
        } else if (seg.size() == 2 && method.equals("PATCH")) {
            Map<String, Object> req = Json.object(new String(body, StandardCharsets.UTF_8));
            team.put("email", req == null ? "" : Json.str(req, "email"));
            json(x, 200, Json.obj());
        } else if (seg.size() == 3 && method.equals("POST")) {
            team.put("code", newCode());
            json(x, 200, Json.obj());
        } else if (seg.size() == 4 && method.equals("POST") && seg.get(3).equals(team.get("code"))) {
            pendingTeams.remove(seg.get(1));
            String user = (String) team.get("email");
            byte[] raw = new byte[8];
            random.nextBytes(raw);
            lt.signIn().add(user, HexFormat.of().formatHex(raw));
            lt.addAccount(user, Json.str(team, "creatorName"));
            String aso = lt.newId();
            asoCodes.put(aso, user);
            json(x, 200, Json.obj("networkName", seg.get(1), "message", aso));
        } else {
            json(x, 404, Json.obj("message", "not_found"));
        }
    }

    private String newCode() {
        return String.format("%06d", random.nextInt(1_000_000));
    }

    /** Team API: sessions signed with the member's key, invitations, and removal of users and channels. */
    private void team(HttpExchange x, String method, List<String> seg, byte[] body, String host, boolean resend) throws IOException {
        String user = x.getRequestHeaders().getFirst("Username");
        if (seg.size() == 3 && seg.get(2).equals("sessions") && method.equals("POST")) {
            LtServer.Account a = user == null ? null : lt.account(user);
            String signature = x.getRequestHeaders().getFirst("Signature");
            if (a == null || !verify(a.publicKey, body, signature)) {
                json(x, 401, Json.obj("error", "not authorized"));
                return;
            }
            byte[] raw = new byte[16];
            random.nextBytes(raw);
            String id = HexFormat.of().formatHex(raw);
            teamSessions.put(id, a.name);
            json(x, 200, Json.obj("sessionId", id, "session_id", id));
            return;
        }
        String session = x.getRequestHeaders().getFirst("Session-Id");
        if (session == null || teamSessions.get(session) == null) {
            json(x, 401, Json.obj("error", "not authorized"));
            return;
        }
        if (seg.size() == 3 && method.equals("POST") && seg.get(2).equals("invitations")) {
            teamInvite(x, seg.get(1), teamSessions.get(session), body, host, resend);
        } else if (seg.size() == 4 && method.equals("DELETE") && seg.get(2).equals("channels")) {
            json(x, lt.removeChannel(seg.get(3), teamSessions.get(session)) ? 200 : 404, Json.obj());
        } else if (seg.size() == 4 && method.equals("DELETE") && seg.get(2).equals("users")) {
            json(x, lt.removeFromTeam(seg.get(3)) ? 200 : 404, Json.obj());
        } else {
            json(x, 404, Json.obj("error", "not found"));
        }
    }

    /**
     * A team invitation (the coworker's name and e-mail address or phone number) to this network's
     * team: kept with its team, its sender and a token; refused (400) without an address or with one
     * that is not an e-mail address or a phone number, and (409) for an address already invited
     * unless it is a resend.
     */
    private void teamInvite(HttpExchange x, String team, String user, byte[] body, String host, boolean resend) throws IOException {
        if (!team.equals(network)) {
            json(x, 404, Json.obj("error", "not found"));
            return;
        }
        Map<String, Object> inv = Json.object(new String(body, StandardCharsets.UTF_8));
        @SuppressWarnings("unchecked")
        Map<String, Object> c = inv != null && inv.get("coworker") instanceof Map ? (Map<String, Object>) inv.get("coworker") : null;
        String email = Json.str(c, "email");
        String phone = Json.str(c, "phone");
        if (email.isEmpty() && phone.isEmpty() || !email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
                || !phone.isEmpty() && !phone.replaceAll("[\\s()+-]", "").matches("\\d{6,15}")) {
            json(x, 400, Json.obj("error", "invalid address"));
            return;
        }
        for (Map<String, Object> t : teamInvitations) {
            if (!resend && (!email.isEmpty() && email.equals(t.get("email")) || !phone.isEmpty() && phone.equals(t.get("phone")))) {
                json(x, 409, Json.obj("error", "already invited"));
                return;
            }
        }
        String token = lt.newId();
        teamInvitations.add(Json.obj("team", team, "from", user, "email", email, "phone", phone, "token", token));
        String link = "https://" + host + "/i/" + token;
        json(x, 200, Json.obj("token", token, "link", link, "subject", "Join " + team, "text", link));
    }

    /** The app signs the hex SHA-256 of the body; the hash inside the signature may be either. */
    private static boolean verify(String pem, byte[] body, String signature) {
        PublicKey key = LtCrypto.readPem(pem);
        if (key == null || signature == null) {
            return false;
        }
        try {
            byte[] hex = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(body))
                    .getBytes(StandardCharsets.US_ASCII);
            byte[] sig = Base64.getMimeDecoder().decode(signature);
            for (String alg : new String[] {"SHA256withRSA", "SHA1withRSA"}) {
                Signature s = Signature.getInstance(alg);
                s.initVerify(key);
                s.update(hex);
                if (s.verify(sig)) {
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    // ---- plumbing -----------------------------------------------------------------------------

    static Map<String, String> query(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return m;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void json(HttpExchange x, int status, Object body) throws IOException {
        send(x, status, "application/json; charset=utf-8", Json.write(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange x, int status, String type, byte[] data) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = x.getResponseBody()) {
                out.write(data);
            }
        }
        x.close();
    }
}
