/*
 * Fetches a public key in one get_public_key exchange, addressed by username, by IP address, or
 * for the own account when neither is given. The private constructor queues a single entry aimed
 * at the fallback address or the session endpoint; the response constructor instead reuses an
 * existing MessageStream and targets its destination. SendWorker drives the entry through
 * openConnection, buildPayload and onResponse, after which callers read the key, lastChangedTime
 * and notFound.
 */
package app.chat;

import static app.core2.ImageUtils.isEmpty;

import androidx.annotation.NonNull;

import androidx.annotation.Nullable;
import app.connection.Connection;
import app.connection.MessageEncoder;
import app.connection.MessageStream;
import app.connection.TcpConnection;
import app.contacts.model.ContactNames;
import app.crypto.Key;
import app.ui.ProxyEndpoint;
import app.util2.StringUtils;

import org.json.JSONObject;

/**
 * Requests public key for a user by username or an IP address.
 */
public final class PublicKeyRequest extends SendWorker {

    private final @Nullable MessageStream sessionInfo; // non-null for a response
    private final @Nullable String username;
    private final @Nullable ProxyEndpoint ip;
    private final @Nullable ProxyEndpoint fallbackAddress;
    /**
     * Kept from openConnection so cancel can disconnect an exchange in progress.
     */
    private TcpConnection connection;
    /**
     * Set only by the username constructor; buildPayload also requires more than one session and a
     * username naming the own account.
     */
    private boolean checkPublicKey;

    private Key publicKey;
    /**
     * -1 until a valid key arrives; then the clts value, or -1 if the reply lacks it.
     */
    private long lastChangedTime = -1;
    /**
     * True only when the server's error text equals not found, ignoring case.
     */
    private boolean notFound;
    /** Set when the request could not be sent or its reply not read. */
    private boolean error;

    private PublicKeyRequest(
            @NonNull SessionManager owner,
            @NonNull String id,
            @Nullable String uid,
            @Nullable String username, // optional username
            @Nullable ProxyEndpoint ip, // instead of a username
            @Nullable ProxyEndpoint fallbackAddress,
            boolean useAccountProxy) {
        super(owner);
        this.sessionInfo = null;
        this.name = id;
        this.tag = uid;
        // An empty username is stored as null so later checks treat it as absent.
        this.username = isEmpty(username) ? null : username;
        this.ip = ip;
        this.fallbackAddress = fallbackAddress;
        ProxyEndpoint defaultProxy = owner.getSession().getEndpoint();
        // The fallback address wins over the session endpoint; with neither, no entry is queued
        // and there is nothing to send.
        ProxyEndpoint fa = fallbackAddress != null ? fallbackAddress :
                defaultProxy;
        if (fa != null) {
            Request entry = new Request();
            // With useAccountProxy the entry copies the enabled flag and description of the
            // session's proxy; otherwise the proxy is disabled and has no description.
            if (useAccountProxy && defaultProxy != null) {
                entry.target = new ProxyEndpoint(fa, defaultProxy.isEnabled(), defaultProxy.getDescription());
            } else {
                entry.target = new ProxyEndpoint(fa, false, null);
            }
            entries.add(entry);
        }
    }

    /**
     * Request constructor by username.
     * @param owner Owner.
     * @param username Username.
     * @param checkPublicKey Value of the check flag used when building the request.
     * @param useAccountProxy True to follow account proxy settings.
     */
    public PublicKeyRequest(@NonNull SessionManager owner, @Nullable String username, boolean checkPublicKey,
                            boolean useAccountProxy) {
        // The account id and version name become name and tag, which the encoders use.
        this(owner, owner.getAccountId(), owner.getVersionName(), username, null, null,
                useAccountProxy);
        this.checkPublicKey = checkPublicKey;
    }

    /**
     * Request constructor by address.
     * @param owner Owner.
     * @param address IP address.
     * @param fallbackAddress A fallback proxy endpoint.
     */
    public PublicKeyRequest(@NonNull SessionManager owner, @NonNull ProxyEndpoint address,
                            @Nullable ProxyEndpoint fallbackAddress) {
        // Address lookups always follow the account proxy settings.
        this(owner, owner.getAccountId(), owner.getVersionName(), null, address, fallbackAddress,
                true);
    }

    /**
     * Response constructor.
     * @param owner Owner.
     * @param username Username.
     */
    public PublicKeyRequest(SessionManager owner, @Nullable String username, @NonNull MessageStream sessionInfo) {
        super(owner);
        this.sessionInfo = sessionInfo;
        this.username = isEmpty(username) ? null : username;
        this.ip = null;
        this.fallbackAddress = null;
        // The single entry targets the stream's destination, and openConnection wraps the same
        // stream.
        entries.add(new Request(sessionInfo.getDestination()));
    }

    /**
     * Builds a log label: sn plus host for IP lookups, else the username, else ls plus the host of
     * the endpoint in use, or ls null when there is none.
     */
    private @NonNull String describeTarget() {
        if (ip != null) {
            return "sn " + ip.getHost();
        }
        if (!isEmpty(username)) {
            return username;
        }
        MessageStream sessionInfo = this.sessionInfo;
        ProxyEndpoint te = sessionInfo != null ? sessionInfo.getDestination() :
                (fallbackAddress != null ? fallbackAddress : request.getSession().getEndpoint());
        return "ls " + (te != null ? te.getHost() : "null");
    }

    @Override
    public final void cancel() {
        super.cancel();
        // Copied to a local so the null check and the disconnect act on the same connection.
        TcpConnection connection = this.connection;
        if (connection != null) {
            connection.disconnect();
        }
    }

    @Override
    protected final Connection openConnection(Request entry) {
        MessageStream sessionInfo = this.sessionInfo;
        // Stored in the field so cancel can reach it.
        return this.connection = sessionInfo == null ? new TcpConnection() : new TcpConnection(sessionInfo);
    }

    @Override
    protected final byte[] buildPayload(@NonNull Request entry) {
        Connection c = entry.connection;
        if (c != null) {
            String name = this.username;
            ProxyEndpoint ip = this.ip;
            // The JSON carries ip first, then username, then neither; for example username alice
            // gives {"command":"get_public_key","username":"alice"}.
            final byte[] payload = StringUtils.toUtf8Bytes(ip != null
                    ? ("{\"command\":\"get_public_key\",\"ip\":"
                    + JSONObject.quote(ip.getHost()) + "}")
                    : (!isEmpty(name)
                    ? ("{\"command\":\"get_public_key\",\"username\":"
                    + JSONObject.quote(name) + "}")
                    : "{\"command\":\"get_public_key\"}"));
            MessageStream sessionInfo = this.sessionInfo;
            // Requests are encoded with encodeWithOptions; a reply over an existing stream uses
            // encodeBinary with only name, key, remote and tag.
            if (sessionInfo == null) {
                //request
                boolean checkPublicKey = this.checkPublicKey && Sessions.count() > 1
                        && ContactNames.namesEqual(request.getAccountId(), this.username);
                // For example, with checkPublicKey set, two sessions open and username equal to
                // the account id, the flag is encoded as true; with a single session it is false.
                return MessageEncoder.encodeWithOptions(true, payload, this.name,
                        c.getKey(), c.getRemote(), checkPublicKey, tag, null, null, null,
                        null, false);
            } else {
                //response
                return MessageEncoder.encodeBinary(payload, this.name, c.getKey(),
                        c.getRemote(), tag);
            }
        }
        // No connection yet means no payload.
        return null;
    }

    @Override
    protected final void onSendError(Request entry) {
        // Marks that the request could not be sent, before the base handler runs.
        error = true;
        Log2.logError("Failed to send public key request for " + describeTarget());
        super.onSendError(entry);
    }

    @Override
    protected final void onConnectError(Request entry) {
        // Unlike the send and read handlers, this one only logs: it neither sets error nor calls
        // the base handler.
        Log2.logError("Failed to connect to [" + entry.target +
                "] to get a public key for " + describeTarget() + " (" + entry.errorText + ")");
    }

    @Override
    protected final void onReadError(Request entry) {
        error = true;
        Log2.logError("Failed to read public key response for " + describeTarget());
        super.onReadError(entry);
    }

    @Override
    protected final void onResponse(Request entry) {
        // Only packet type 0 is parsed; whatever the outcome, completed is set at the end so the
        // exchange counts as finished.
        if (entry.parser != null && entry.parser.getPacketType() == 0) {
            try {
                final String body = entry.parser.getBodyString();
                final JSONObject obj = new JSONObject(body);
                String error = obj.optString("error", "");
                if (error.length() == 0) {
                    // getString throws when public_key is missing; the catch then logs and
                    // publicKey stays as it was.
                    final String key = obj.getString("public_key");
                    publicKey = AppServices.getProxy().newKey();
                    publicKey.isAlgorithm(key);
                    if (!publicKey.isValid()) {
                        Log2.logError("Failed to deserialize public key for " + describeTarget() + " (" + body + ")");
                        // An invalid key is discarded, so getPublicKey returns null and
                        // lastChangedTime stays -1.
                        publicKey = null;
                    } else {
                        lastChangedTime = obj.optLong("clts", -1L);
                    }
                } else {
                    // Any other error text leaves notFound false.
                    notFound = error.equalsIgnoreCase("not found");
                    Log2.logError("Failed to get public key for " + describeTarget() + " (" + error + ")");
                }
            } catch (Throwable e) {
                Log2.logException("Failed to parse public key response for " + describeTarget(), e);
            }
        }
        completed = true;
    }

    @Override
    protected final int getTimeout() {
        return 20000;
    }

    /**
     * -1 when no valid key was received or clts was absent.
     */
    public final long getLastChangedTime() {
        return lastChangedTime;
    }

    public final boolean isNotFound() {
        return notFound;
    }

    public final Key getPublicKey() {
        return publicKey;
    }
}
