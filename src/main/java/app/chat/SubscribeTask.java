/*
 * Subscribes the client to a server node and keeps what the reply carries: the server name, the
 * locations, the send frequency, the maximum packet size, the media key, the media delay and the
 * timestamp. Each constructor queues a single request and sets signed, either from the initial
 * endpoint's enabled flag or from the session's TLS setting. When not signed, tryConnect fetches
 * the node's public key right after connecting, buildPayload encrypts the body with it, and
 * onResponse verifies the reply's signature with it. Every error goes through fail, which keeps
 * the first reason and code and closes the task, and the getters expose the results or the
 * failure.
 */
package app.chat;

import androidx.annotation.NonNull;

import app.account.Account2;
import androidx.annotation.Nullable;
import app.connection.Connection;
import app.connection.MessageEncoder;
import app.connection.PacketParser;
import app.connection.MessageStream;
import app.connection.TcpConnection;
import app.core2.AesCipher;
import app.core2.AppState;
import app.core2.ImageUtils;
import app.crypto.Cipher;
import app.crypto.Key;
import app.ui.ProxyEndpoint;
import app.core2.NetworkState;
import app.util2.Controller;
import app.util2.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import account.DefaultShiftRepository;

public final class SubscribeTask extends SendWorker {
    /**
     * When true, the body carries a status_update message and its signature text under
     * kick_message and kick_signature.
     */
    private final boolean sendKickSignature;
    /**
     * These endpoints are written into the body's "location" array. They are not the endpoints the
     * task connects to.
     */
    private final List<ProxyEndpoint> requestLocations;
    private String phoneNumber;
    private ProxyEndpoint initialLocation;
    /**
     * Filled from the reply, and stays null until the first usable location arrives.
     */
    private ArrayList locations;
    private Key serverKey;
    private long sendFrequency;
    private int maxPacketSize;
    private AesCipher mediaKey;
    private int mediaDelayMs;
    private long timestamp;
    /**
     * Stays 0 unless both the shift repository and the config's shift-timeout flag are enabled.
     */
    private int shiftTimeoutSec = 0;
    private String serverName;
    /**
     * The TCP stream taken from the first run's connection once a usable location arrives. It is
     * also passed to the TcpConnection that openConnection creates.
     */
    private MessageStream proxy;
    private String failReason;
    /**
     * -1 means no failure has been recorded. fail keeps the first code and reason it is given.
     */
    private int failCode = -1;
    /**
     * Only the first constructor sets this, so tasks built with the others get connections from
     * createMessage(0).
     */
    private boolean firstRun;
    private boolean enableOffline = true;
    private boolean signed;
    /**
     * Set only by the first-run branch of openConnection, and used by cancel to disconnect.
     */
    private TcpConnection connection;

    public SubscribeTask(SessionManager controller, ProxyEndpoint initialLocation, String name, String tag, List<ProxyEndpoint> requestLocations, boolean sendKickSignature) {
        super(controller);
        firstRun = true;
        this.name = name;
        this.tag = tag;
        this.requestLocations = requestLocations;
        this.sendKickSignature = sendKickSignature;
        this.initialLocation = initialLocation;
        // Only this constructor fills phoneNumber. With the others it stays null, and
        // JSONObject.quote writes null as an empty quoted string for "pn".
        this.phoneNumber = ((Account2) controller.getAccount()).getHost();
        if ((Boolean) DefaultShiftRepository.INSTANCE.observeEnabled().getValue() &&
                (Boolean) AppState.getConfig().getShiftTimeoutEnabled().getValue()) {
            shiftTimeoutSec = (Integer) AppState.getConfig().shiftTimeoutSecondsEntry().getValue();
        }
        // With a null initial location no request is queued and signed stays false.
        if (this.initialLocation != null) {
            signed = this.initialLocation.isEnabled();
            Request request = new Request();
            request.target = this.initialLocation;
            entries.add(request);
        }
    }

    /**
     * Queues a request with no target, and signs according to whether the session uses TLS.
     */
    public SubscribeTask(SessionManager controller, String name, String tag, List<ProxyEndpoint> requestLocations, boolean sendKickSignature) {
        super(controller);
        this.name = name;
        this.tag = tag;
        this.requestLocations = requestLocations;
        this.sendKickSignature = sendKickSignature;
        Request request = new Request();
        entries.add(request);
        signed = controller.getSession().isUseTls();
    }

    public SubscribeTask(SessionManager controller, String name, String tag, List<ProxyEndpoint> requestLocations, boolean sendKickSignature, boolean enableOffline) {
        this(controller, name, tag, requestLocations, sendKickSignature);
        this.enableOffline = enableOffline;
    }

    private byte[] buildSubscribeBody(List<ProxyEndpoint> locationsOverride) {
        boolean wifi = NetworkState.getInstance().isWifi();
        // timeout and udpTimeout are 30000 plus a setting chosen by Wi-Fi state, sent as whole
        // thousandths. For example, 30000 + 15000 gives 45000, which is written as 45. Any
        // remainder under 1000 is dropped.
        int timeout = 30000 + (wifi ? NetworkConfig.getPingTimeout() : NetworkConfig.getConnectTimeout());
        int udpTimeout = 30000 + (wifi ? NetworkConfig.getReceiveTimeout() : NetworkConfig.getSendTimeout());
        Controller kp = AppServices.getStore();
        // always_on is true only when a store exists, is enabled and the config's always-on entry
        // is true.
        boolean alwaysOn = (kp != null && kp.isEnabled()) && ((Boolean) AppState.getConfig().alwaysOnEntry().getValue()).booleanValue();
        String kpName = kp != null ? kp.getSummary() : null;
        String kpData = kp != null ? kp.getDescription() : null;
        String pushInfo = kp != null ? kp.getLabel() : null;
        String pushData = kp != null ? kp.getHintText() : null;
        String deviceId = this.request.getDeviceId();
        StringBuilder sb = new StringBuilder();

        // df is 512 (no images) unless image messages are allowed, as with each status update.
        long df = ((Boolean)AppState.getConfig().allowImageMessageEntry().getValue()).booleanValue() ? 0L : 512L;
        sb.append("{");
        sb.append(JSONObject.quote("command"));
        sb.append(":");
        sb.append(JSONObject.quote("subscribe"));
        sb.append(",");

        sb.append(JSONObject.quote("v"));
        sb.append(":");
        sb.append(Sessions.getProtocolVersion());
        sb.append(",");

        sb.append(JSONObject.quote("did"));
        sb.append(":");
        sb.append(JSONObject.quote(deviceId));
        sb.append(",");

        sb.append(JSONObject.quote("enable_offline"));
        sb.append(":");
        sb.append(enableOffline);
        sb.append(",");

        sb.append(JSONObject.quote("sf"));
        sb.append(":");
        sb.append(15L);
        sb.append(",");

        sb.append(JSONObject.quote("f"));
        sb.append(":");
        sb.append(AppServices.getClientState().getFlags().getValue());
        sb.append(",");

        sb.append(JSONObject.quote("df"));
        sb.append(":");
        sb.append(df);
        sb.append(",");

        sb.append(JSONObject.quote("shift_timeout_sec"));
        sb.append(":");
        sb.append(shiftTimeoutSec);
        sb.append(",");

        sb.append(JSONObject.quote("pn"));
        sb.append(":");
        sb.append(JSONObject.quote(phoneNumber));
        sb.append(",");

        sb.append(JSONObject.quote("location"));
        sb.append(":");
        sb.append("[");
        // Null endpoints are skipped, as are those whose getTimeout() is 30, 40 or 15. noPrev puts
        // commas only between written entries, so skipped ones leave no stray comma, and a null
        // override gives "location":[].
        List<ProxyEndpoint> locations = locationsOverride;
        if (locations != null) {
            boolean noPrev = true;
            for (int i = 0; i < locations.size(); i++) {
                ProxyEndpoint endpoint = locations.get(i);
                if (endpoint != null) {
                    int ep = endpoint.getTimeout();
                    if (ep != 30 && ep != 40 && ep != 15) {
                        if (!noPrev) {
                            sb.append(",");
                        }
                        sb.append(JSONObject.quote(endpoint.format(false)));
                        noPrev = false;
                    }
                }
            }
        }
        sb.append("],");

        sb.append(JSONObject.quote("timeout"));
        sb.append(":");
        sb.append((long) (timeout / 1000));
        sb.append(",");

        sb.append(JSONObject.quote("udp_timeout"));
        sb.append(":");
        sb.append((long) (udpTimeout / 1000));
        sb.append(",");

        sb.append(JSONObject.quote("connection_cookie"));
        sb.append(":");
        sb.append(JSONObject.quote(this.request.getUserId()));
        sb.append(",");

        sb.append(JSONObject.quote("always_on"));
        sb.append(":");
        sb.append(alwaysOn);
        sb.append(",");

        // The store's label is used as the key name and its hint text as the value.
        sb.append(JSONObject.quote(pushInfo));
        sb.append(":");
        sb.append(JSONObject.quote(pushData));

        // The store's summary and description pair is added only when offline mode is enabled.
        if (enableOffline) {
            sb.append(",");
            sb.append(JSONObject.quote(kpName));
            sb.append(":");
            sb.append(JSONObject.quote(kpData));
        }

        if (sendKickSignature) {
            // The message is built once and embedded as an escaped string, so the signature text
            // is computed over the same UTF-8 bytes the server receives in kick_message.
            String kickMessage = "{" + JSONObject.quote("command") + ":" + JSONObject.quote("status_update") + "," + JSONObject.quote("status") + ":" + JSONObject.quote("online") + "}";
            byte[] kickMessageUtf8 = StringUtils.toUtf8Bytes(kickMessage);
            sb.append(",");
            sb.append(JSONObject.quote("kick_message"));
            sb.append(":");
            sb.append(JSONObject.quote(kickMessage));
            sb.append(",");
            sb.append(JSONObject.quote("kick_signature"));
            sb.append(":");
            sb.append(JSONObject.quote(SessionManager.getOrCreateKeyPair().getCredentials().toText(kickMessageUtf8)));
        }

        sb.append("}");
        return StringUtils.toUtf8Bytes(sb.toString());
    }

    @Override
    protected int getTimeout() {
        return 10000;
    }

    @Override
    protected byte[] buildPayload(@NonNull Request request) {
        Connection connection = request.connection;
        if (connection != null) {
            if (signed) {
                return MessageEncoder.encodeWithOptions(false, buildSubscribeBody(requestLocations), name, connection.getKey(), connection.getRemote(), true, tag, null, null, null, null, false);
            }
            if (serverKey != null) {
                return MessageEncoder.encodeWithOptions(false, buildSubscribeBody(requestLocations), name, connection.getKey(), connection.getRemote(), true, tag, null, null, serverKey, null, false);
            }
            fail("can't encrypt data", -1);
        } else {
            fail("can't create connection", -1);
        }
        return null;
    }

    /**
     * closing is set on every call, but only the first call stores its reason. A code of -1 is
     * stored as 10, so fail("can't send", -1) leaves failCode 10.
     */
    protected void fail(String reason, int code) {
        closing = true;
        if (failCode == -1) {
            failReason = reason;
            failCode = code == -1 ? 10 : code;
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        if (connection != null) {
            connection.disconnect();
        }
    }

    @Override
    protected Connection tryConnect(Request request) {
        Connection conn = super.tryConnect(request);
        if (conn != null && !signed) {
            // Asked of the node being connected: the client has no current node until this succeeds.
            PublicKeyRequest keyRequest = new PublicKeyRequest(this.request, conn.getNode(), request.target);
            keyRequest.run();
            serverKey = keyRequest.getPublicKey();
            if (serverKey == null) {
                fail("can't get sn public key", 11);
                conn.disconnect();
            }
        }
        return conn;
    }

    @Override
    protected Connection openConnection(Request request) {
        if (firstRun)
            return connection = new TcpConnection(proxy) {
                @Override
                public int connect(ProxyEndpoint endpoint) {
                    int result = super.connect(endpoint);
                    if (result != 0 && endpoint != null) {
                        if (isRetryable()) {
                            markShiftTimedOut(SubscribeTask.this);
                        }
                    }
                    return result;
                }
            };
        return createMessage(0);
    }

    /**
     * Assigns 35 even if a code is already set. Since failCode is then no longer -1, later fail
     * calls keep 35 and leave failReason unset.
     */
    static void markShiftTimedOut(SubscribeTask subscribeTask) {
        subscribeTask.failCode = 35;
    }

    @Override
    protected void onConnectError(Request request) {
        // The request's own error text is preferred over the generic message.
        fail(request.errorText != null ? request.errorText : "can't connect", -1);
    }

    @Override
    protected void onSendError(Request request) {
        fail("can't send", -1);
        // The failure is recorded before the base class handles the error.
        super.onSendError(request);
    }

    @Override
    protected void onReadError(Request request) {
        fail("can't read", -1);
        super.onReadError(request);
    }

    @Override
    protected void onResponse(Request request) {
        PacketParser p = request.parser;
        if (p != null && p.getPacketType() == 0) {
            String text;
            JSONObject json = null;
            try {
                json = new JSONObject(p.getBodyString());

                String err = json.optString("error", "");
                text = ImageUtils.emptyToNull(err);
            } catch (Throwable ex) {
                text = ex.getClass().getName();
            }
            if (json == null) {
                fail("bad response", -1);
            } else if (text != null) {
                fail(text, -1);
            } else {
                serverName = p.getRawString();
                // fail does not return, so after an empty name or a bad signature the rest of the
                // reply is still read.
                if (serverName == null || serverName.length() <= 0) {
                    fail("empty sn", -1);
                }
                if (!signed) {
                    // Unsigned replies must verify against the key fetched in tryConnect.
                    if (serverKey == null || !p.verifySignature(serverKey)) {
                        fail("can't verify sn signature", -1);
                    }
                }
                String media = json.optString("mkey");
                if (!ImageUtils.isEmpty(media)) {
                    mediaKey = new AesCipher(Crypto.getSession().toBytes(media));
                }
                // "omd" and "timestamp" are converted from seconds to milliseconds, so omd 5
                // becomes 5000. "mps" defaults to 256 * 1024 = 262144 when absent.
                mediaDelayMs = json.optInt("omd") * 1000;
                timestamp = json.optLong("timestamp") * 1000;
                sendFrequency = json.optLong("sf");
                maxPacketSize = json.optInt("mps", 256 * 1024);
                this.request.loadServerContacts(json);
                JSONArray locArray = json.optJSONArray("location");

                if (locArray != null) {
                    for (int i = 0; i < locArray.length(); i++) {
                        // Invalid entries are skipped. The first valid one completes the task.
                        ProxyEndpoint proxy = new ProxyEndpoint(locArray.optString(i, ""), false);

                        // Unusable entries are skipped. The stream is taken at most once, on the
                        // first run, and only from a TCP connection.
                        if (proxy.isUsable()) {
                            if (locations == null) {
                                locations = new ArrayList();
                            }
                            completed = true;
                            locations.add(proxy);

                            if (firstRun && this.proxy == null) {
                                Connection conn = request.connection;
                                if (conn != null && conn.isTcp()) {
                                    this.proxy = ((TcpConnection) request.connection).takeStream();
                                }
                            }
                        }
                    }
                }
                // If no entry was usable, locations stays null and the task fails.
                if (locations == null) {
                    fail("empty sn locations list", -1);
                }
            }
        } else {
            fail("unrecognized response", -1);
        }
    }

    @Nullable
    public MessageStream getProxy() {
        return proxy;
    }

    public String getFailReason() {
        return failReason;
    }

    public int getFailCode() {
        return failCode;
    }

    public Key getServerKey() {
        return serverKey;
    }

    public String getServerName() {
        return serverName;
    }

    /**
     * Null when the reply held no usable location.
     */
    public List<ProxyEndpoint> getLocations() {
        return locations;
    }

    public long getSendFrequency() {
        return sendFrequency;
    }

    public int getMaxPacketSize() {
        return maxPacketSize;
    }

    /**
     * Null when the reply had no "mkey".
     */
    public Cipher getMediaKey() {
        return mediaKey;
    }

    public int getMediaDelayMs() {
        return mediaDelayMs;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
