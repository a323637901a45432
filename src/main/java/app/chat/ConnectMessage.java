/*
 * Sends one message connect request to a contact, carrying codec, duration and routing fields, and
 * records the outcome. Each constructor fills the inherited entries list with LocationAttempt
 * requests, one per endpoint and transport, and records the endpoints it queued in sentLocations.
 * The overridden hooks receive these attempts: openConnection picks the transport from useTcp,
 * buildPayload builds the JSON body on first use and caches it for every later attempt, and
 * onResponse or the error hooks handle the result. Inside onResponse the done flag lets only the
 * first handled reply notify either the group manager or sendCustomPayload. The accepted, failed
 * and noLocations flags feed the status getters.
 */
package app.chat;

import androidx.annotation.NonNull;

import app.account.Account2;
import androidx.annotation.Nullable;
import app.channel.Channel2;
import app.channel.ChatEntry;
import contacts.ContactList;
import app.connection.Connection;
import app.connection.MessageEncoder;
import app.connection.RelayServer;
import app.contacts.model.Contact;
import app.core2.ImageUtils;
import app.crypto.Cipher;
import app.crypto.Key;
import dispatch.DispatchRequest;
import app.ui.NamedItem;
import app.ui.ProxyEndpoint;
import app.util2.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public final class ConnectMessage extends SendWorker {
    private final Cipher cipher;
    private final String eid;
    private final String subchannel;
    private final String forTarget;
    private final Contact recipient;
    private final int messageId;
    private final String codec;
    private final byte[] codecHeader;
    @Nullable
    private final String language;
    private final int duration;
    private final long timestamp;
    private final String uid;
    private final boolean agc;
    /**
     * Endpoints with at least one queued attempt, in queue order. getSentLocations exposes this
     * list itself.
     */
    private final ArrayList sentLocations;
    @NonNull
    private final NamedItem authorName;
    /**
     * Set by the first reply onResponse handles, success or failure, so replies to other attempts
     * neither notify again nor overwrite recipientCount.
     */
    private boolean done;
    /**
     * Set whenever a parsed reply carries a non-empty error, even after done is already set.
     */
    private boolean failed;
    /**
     * Set only by the routing constructor, when no attempt could be queued.
     */
    private boolean noLocations;
    private boolean inboxFull;
    private int recipientCount;
    private boolean accepted;
    /**
     * When set, the encryption key comes from the session for this endpoint, and the timestamp is
     * sent under "timestamp" instead of "sts".
     */
    private ProxyEndpoint alternateLocation;
    /**
     * Stays null if key serialization fails, so the next attempt builds the body again.
     */
    private byte[] cachedPayload;
    private boolean allowAlternate;
    private String emergencyId;
    /**
     * Read only while the body is built, so enableExtendedTimeout must be called before the first
     * successful build.
     */
    private boolean extendedTimeout;

    /**
     * One send attempt to an endpoint over UDP or TCP. offlineRoute marks attempts through an
     * alternate or offline location; such attempts add public_key to the body when a key is known.
     */
    private static final class LocationAttempt extends TcpRequest {
        private final boolean offlineRoute;
        public LocationAttempt(ProxyEndpoint target, boolean useTcp, boolean offlineRoute) {
            super(target, useTcp);
            this.offlineRoute = offlineRoute;
        }

        public final boolean isOfflineRoute() {
            return offlineRoute;
        }
    }

    /**
     * Plans the attempts from the contact. The draft endpoint is tried first as the alternate when
     * allowed. Only if that queues nothing are the contact's own endpoints used, sorted by the
     * timeout comparator. Each endpoint gets a UDP attempt unless the relay is TCP-only, plus a
     * TCP attempt when its timeout exceeds 10. For example, timeout 30 on a TCP-only relay yields
     * just a TCP attempt, and timeout 5 on a TCP-only relay yields none.
     */
    public ConnectMessage(SessionManager manager, Contact recipient, int messageId, String codec, byte[] codecHeader, @Nullable String language, int duration, Cipher cipher, String eid, String subchannel, String forTarget, boolean restrictLocalRecipient, boolean allowAlternate, long timestamp, String uid, boolean agc, String emergencyId, @NonNull NamedItem authorName) {
        super(manager);
        this.sentLocations = new ArrayList();
        this.recipient = recipient;
        this.messageId = messageId;
        this.codec = codec;
        this.codecHeader = codecHeader;
        this.language = language;
        this.duration = duration;
        this.cipher = cipher;
        this.eid = eid;
        this.subchannel = subchannel;
        this.forTarget = forTarget;
        this.timestamp = timestamp;
        this.uid = uid;
        this.agc = agc;
        this.authorName = authorName;
        this.allowAlternate = allowAlternate;
        this.emergencyId = emergencyId;
        // Used only in the log line; a draft that queues nothing still sets it, and it is
        // overwritten below when the contact has endpoints.
        String routeDescription = "";
        int status = recipient.getStatus();

        // An alternate location is tried first when the recipient is not offline.
        if (status != 1 && allowAlternate && !recipient.isFrozen()) {
            ProxyEndpoint alternate = recipient.getDraft();
            if (alternate != null) {
                if (!RelayServer.getInstance().isTcpOnly()) {
                    this.entries.add(new LocationAttempt(alternate, false, true));
                }

                if (alternate.getTimeout() > 10) {
                    this.entries.add(new LocationAttempt(alternate, true, true));
                }

                // alternateLocation is kept only if an attempt was queued. A TCP-only relay with a
                // draft timeout of 10 or less leaves it null, and the code falls through to the
                // contact's endpoints.
                if (!this.entries.isEmpty()) {
                    this.alternateLocation = alternate;
                    this.sentLocations.add(this.alternateLocation);
                }

                routeDescription = "through alternate location";
            }
        }

        if (this.entries.isEmpty()) {
            List<ProxyEndpoint> messages = recipient.getMessages();
            if (!messages.isEmpty()) {
                // Collections.sort reorders the list that getMessages returned, in place.
                Collections.sort(messages, ProxyEndpoint.getTimeoutComparator());
                // Status 1 counts as offline, so every attempt in this loop is then marked as an
                // offline route.
                boolean isOffline = status == 1;
                routeDescription = isOffline ? "through offline location" : "directly at";

                for (ProxyEndpoint msg : messages) {
                    // An endpoint is skipped only when restriction is on and the contact is an
                    // unlocked user that is not offline, and the endpoint's timeout is not 30. Any
                    // other combination lets the endpoint through.
                    if (msg != null && (recipient.isLocked() || !restrictLocalRecipient || recipient.getKind() != ChatEntry.KIND_USER || status == 1 || msg.getTimeout() == 30)) {
                        boolean attempted = false;
                        if (!RelayServer.getInstance().isTcpOnly()) {
                            this.entries.add(new LocationAttempt(msg, false, isOffline));
                            attempted = true;
                        }

                        if (msg.getTimeout() > 10) {
                            this.entries.add(new LocationAttempt(msg, true, isOffline));
                            attempted = true;
                        }

                        // The endpoint is recorded only if one of its two transports was queued.
                        if (attempted) {
                            this.sentLocations.add(msg);
                        }
                    }
                }
            }
        }

        // With nothing queued, hasNoLocations becomes true and isTimeout stays false.
        if (this.entries.isEmpty()) {
            Log2.logError("Can't send connect [" + this.messageId + "] to " + recipient + " (no locations)");
            this.noLocations = true;
        } else {
            Log2.logInfo("Sending connect [" + this.messageId + "] to " + recipient + " " + routeDescription + " [" + this.entries.toString() + "]");
        }
    }

    /**
     * Sends to one given endpoint and treats it as an offline route. A UDP attempt is queued even
     * on a TCP-only relay, plus a TCP attempt when the endpoint's timeout exceeds 10.
     * allowAlternate and emergencyId keep their defaults, false and null, so a failure never
     * passes true for the alternate flag.
     */
    public ConnectMessage(SessionManager manager, Contact recipient, int messageId, String codec, byte[] codecHeader, @Nullable String language, int duration, Cipher cipher, String eid, String subchannel, String forTarget, ProxyEndpoint locationOverride, long timestamp, String uid, boolean agc, @NonNull NamedItem authorName) {
        super(manager);
        this.sentLocations = new ArrayList();
        this.recipient = recipient;
        this.messageId = messageId;
        this.codec = codec;
        this.codecHeader = codecHeader;
        this.language = language;
        this.duration = duration;
        this.cipher = cipher;
        this.eid = eid;
        this.subchannel = subchannel;
        this.forTarget = forTarget;
        this.timestamp = timestamp;
        this.uid = uid;
        this.agc = agc;
        this.authorName = authorName;
        // Builds only the log text; the endpoint appears once per transport queued.
        StringBuilder UDP = new StringBuilder(" through offline location [UDP ").append(locationOverride);
        this.alternateLocation = locationOverride;
        this.entries.add(new LocationAttempt(locationOverride, false, true));
        if (locationOverride.getTimeout() > 10) {
            this.entries.add(new LocationAttempt(locationOverride, true, true));
            UDP.append(", TCP ").append(locationOverride);
        }

        UDP.append("]");
        this.sentLocations.add(this.alternateLocation);
        Log2.logInfo("Sending connect [" + messageId + "] to " + recipient + UDP);
    }

    /**
     * The argument to createMessage depends only on the attempt's useTcp flag: 2 when it is false,
     * 3 when it is true.
     */
    @Override
    protected final Connection openConnection(Request request) {
        return createMessage(!((TcpRequest) request).useTcp ? 2 : 3);
    }

    /**
     * Fixed at 5000 whatever extendedTimeout is; that flag only adds a field to the body.
     */
    @Override
    protected final int getTimeout() {
        return 5000;
    }

    /**
     * Returns null when the request has no connection. Otherwise the body is built from this
     * worker's fields and the first attempt that reaches the build, then cached. For every attempt
     * it is wrapped by MessageEncoder with that connection's key and remote address.
     */
    @Override
    protected final byte[] buildPayload(@NonNull Request request) {
        Connection connection = request.connection;
        String encryptionKeyString = null;
        if (connection != null) {
            LocationAttempt attempt = (LocationAttempt) request;
            Contact recipient = this.recipient;
            byte[] bytes = this.cachedPayload;

            // The JSON payload is built once and reused for every location attempt.
            if (bytes == null) {
                // With no recipient the body stays null, and null bytes are still handed to the
                // encoder.
                if (recipient != null) {
                    Key encryptionKey = null;
                    if (this.cipher != null) {
                        // An alternate or override endpoint takes its key from the session.
                        // Otherwise the contact's stored location is used. For a user with none,
                        // the key comes from findChannel and is stored back on the contact, so
                        // later builds skip the lookup.
                        if (this.alternateLocation != null) {
                            encryptionKey = this.request.getSession().getKeyFor(this.alternateLocation);
                        } else {
                            encryptionKey = recipient.getLocation();
                            if (encryptionKey == null && recipient.getKind() == ChatEntry.KIND_USER) {
                                encryptionKey = this.request.findChannel(recipient);
                                recipient.setLocation(encryptionKey);
                            }
                        }

                        if (encryptionKey != null) {
                            // The key is signed with the cipher's tag, and the proxy encodes the
                            // result to a string.
                            encryptionKeyString = AppServices.getProxy().encode(encryptionKey.sign(this.cipher.getTag()));
                        }

                        // In this case the body is neither built nor cached. The encoder receives
                        // null bytes, and the next attempt repeats the key lookup.
                        if (encryptionKeyString == null || encryptionKeyString.isEmpty()) {
                            Log2.logError("Failed to serialize encryption key");
                            bytes = null;

                            return MessageEncoder.encodeWithOptions(false, bytes, name, connection.getKey(), connection.getRemote(), true, tag, this.request.getCurrentChannelName(), null, (!this.recipient.isLocked()) ? this.recipient.getLocation() : null, this.cipher, false);
                        }
                    }

                    // The JSON is concatenated by hand. Names, eid, subchannel, for, company
                    // fields, author and uid are escaped with JSONObject.quote, but codec,
                    // language and emergencyId are inserted raw. Message id 7 and duration 1200
                    // give "message_id":"7" as a string and "duration":1200 as a number.
                    StringBuilder payload = new StringBuilder();
                    payload.append("{\"").append("command").append("\":\"").append("message").append("\",\"")
                            .append("message_id").append("\":\"").append(this.messageId).append("\",\"")
                            .append("to").append("\":").append(JSONObject.quote(recipient.getName())).append(",\"")
                            .append("codec").append("\":\"").append(this.codec).append("\",\"")
                            .append("duration").append("\":").append(this.duration).append(",\"")
                            .append("codec_header").append("\":\"").append(this.codecHeader != null ? AppServices.getProxy().encode(this.codecHeader) : "").append("\"");

                    if (!ImageUtils.isEmpty(this.language)) {
                        payload.append(",\"").append("language").append("\":\"").append(this.language).append("\"");
                    }

                    // The body is cached, so whether public_key appears depends on whether the
                    // attempt that built it was an offline route.
                    if (attempt.isOfflineRoute() && encryptionKey != null) {
                        payload.append(",\"").append("public_key").append("\":\"")
                                .append(encryptionKey.getAlgorithm()).append("\"");
                    }

                    if (encryptionKeyString != null) {
                        payload.append(",\"").append("key").append("\":\"").append(encryptionKeyString).append("\"");
                    }

                    if (this.eid != null) {
                        payload.append(",\"").append("eid").append("\":").append(JSONObject.quote(this.eid));
                    }

                    if (!ImageUtils.isEmpty(this.subchannel)) {
                        payload.append(",\"").append("subchannel").append("\":").append(JSONObject.quote(this.subchannel));
                    }

                    if (!ImageUtils.isEmpty(this.forTarget)) {
                        payload.append(",\"").append("for").append("\":").append(JSONObject.quote(this.forTarget));
                    }

                    // A channel with a controller carries a company name and logo. The name falls
                    // back to the current user's custom status when empty, and a null value
                    // becomes "". Every channel also gets the call-id fragment.
                    ContactList conversation = this.request.getConversation();
                    String companyInfo;
                    if (recipient instanceof Channel2) {
                        if (((Channel2)recipient).getController() != null) {
                            companyInfo = conversation.getCompanyName();
                            if (ImageUtils.isEmpty(companyInfo)) {
                                companyInfo = ((Account2)this.request.getCurrentUser()).getCustomStatus();
                            }

                            payload.append(",\"").append("company_name").append("\":").append(JSONObject.quote(companyInfo != null ? companyInfo : ""))
                                    .append(",\"").append("company_logo").append("\":").append(JSONObject.quote(((companyInfo = conversation.getCompanyLogo()) != null) ? companyInfo : ""));
                        }

                        payload.append(DispatchRequest.callIdJsonFragment(recipient));
                    }

                    // author_full_name is always present, as an empty string when the label is
                    // null.
                    String authorLabel = this.authorName.getLabel();
                    payload.append(",\"").append("author_full_name").append("\":")
                            .append(JSONObject.quote(authorLabel != null ? authorLabel : ""));

                    // A locked contact gets the handler server list instead of any timestamp. An
                    // unlocked contact gets a timestamp only when it is positive.
                    if (recipient.isLocked()) {
                        // Null servers are skipped. The comma is written only between emitted
                        // entries, so the list stays valid JSON even if the first server is null.
                        payload.append(",\"").append("location").append("\":[");
                        boolean first = true;
                        Iterator serverIt = this.request.getHandlers().iterator();

                        while (true) {
                            if (!serverIt.hasNext()) {
                                payload.append("]");
                                break;
                            }

                            ProxyEndpoint server = (ProxyEndpoint) serverIt.next();
                            if (server != null) {
                                if (!first) {
                                    payload.append(",");
                                }

                                payload.append("\"").append(server.format(false)).append("\"");
                                first = false;
                            }
                        }
                    } else if (this.timestamp > 0L) {
                        // The value is divided by 1000 with truncation, so 12345 becomes 12.
                        payload.append(",\"").append((this.alternateLocation != null) ? "timestamp" : "sts").append("\":").append(this.timestamp / 1000L);
                    }

                    if (!ImageUtils.isEmpty(this.uid)) {
                        payload.append(",\"").append("uid").append("\":")
                                .append(JSONObject.quote(this.uid));
                    }

                    // agc is always sent, as a bare true or false.
                    payload.append(",\"").append("agc").append("\":").append(this.agc);
                    if (!ImageUtils.isEmpty(this.emergencyId)) {
                        payload.append(",\"").append("emergency_id").append("\":\"").append(this.emergencyId).append("\"");
                    }

                    if (this.extendedTimeout) {
                        payload.append(",").append(JSONObject.quote("extended_timeout")).append(":true");
                    }

                    payload.append("}");
                    bytes = StringUtils.toUtf8Bytes(payload.toString());
                    // The body is cached only after a successful build.
                    this.cachedPayload = bytes;
                } else {
                    bytes = null;
                }
            }

            // The encoder gets the contact's location only when the contact is not locked.
            return MessageEncoder.encodeWithOptions(false, bytes, name, connection.getKey(), connection.getRemote(), true, tag, this.request.getCurrentChannelName(), null, (!this.recipient.isLocked()) ? this.recipient.getLocation() : null, this.cipher, false);
        } else {
            return null;
        }
    }

    /**
     * Only a packet of type 0 is parsed as JSON. A missing parser or any other type falls through
     * to the failure path with "unknown error" and failed left false. An empty error field means
     * success. A non-empty one sets failed, and sets inboxFull only for the exact text "inbox
     * full".
     */
    @Override
    protected final void onResponse(Request request) {
        JSONObject reply = null;
        LocationAttempt attempt = (LocationAttempt) request;
        String errorMessage = "unknown error";

        if (request.parser != null && request.parser.getPacketType() == 0) {
            try {
                reply = new JSONObject(request.parser.getBodyString());
                errorMessage = reply.optString("error", "");
                if (errorMessage.isEmpty()) {
                    Log2.logInfo("Sent connect [" + this.messageId + "] to " + this.recipient + " (" + (attempt.useTcp ? "TCP " : "UDP ") + request.target + ")");
                    // Only the first handled reply records the recipient count and notifies the
                    // group manager. The call carries the attempt's endpoint, transport and route,
                    // plus the reply's vid and rid.
                    if (!this.done) {
                        this.accepted = true;
                        this.recipientCount = reply.optInt("recipients");
                        this.done = true;
                            this.request.getGroupManager().onConnectSent(this, this.messageId, this.recipient, attempt.target, attempt.useTcp, attempt.isOfflineRoute(), reply.optString("vid"), reply.optLong("rid"));
                    }

                    return;
                }

                this.failed = true;
                this.inboxFull = errorMessage.equals("inbox full");
            } catch (Throwable ignored) {
                // Unparseable JSON sets closing but leaves failed false, so isTimeout can still
                // report true.
                this.closing = true;
                errorMessage = "invalid json";
            }
        }

        Log2.logInfo("Failed to send connect [" + this.messageId + "] to " + this.recipient + " (" + (attempt.useTcp ? "TCP " : "UDP ") + request.target + ", " + errorMessage + ")");
        // sendCustomPayload gets the server's error text only for a server error. For unknown or
        // invalid replies it gets an empty string, and reply stays null when parsing failed.
        if (!this.done) {
            this.done = true;
            this.request.sendCustomPayload(this.recipient, this.failed ? errorMessage : "", reply, this.allowAlternate, "message");
        }
    }

    @Override
    protected final void onReadError(Request request) {
        // Logs the transport and endpoint that failed, then leaves the rest of the handling to the
        // base class.
        Log2.logError("Failed to send connect [" + this.messageId + "] to " + this.recipient + " (" + (((TcpRequest) request).useTcp ? "TCP " : "UDP ") + request.target + ", read error)");
        super.onReadError(request);
    }

    @Override
    protected final void onSendError(Request request) {
        // Logs the transport and endpoint that failed, then leaves the rest of the handling to the
        // base class.
        Log2.logError("Failed to send connect [" + this.messageId + "] to " + this.recipient + " (" + (((TcpRequest) request).useTcp ? "TCP " : "UDP ") + request.target + ", send error)");
        super.onSendError(request);
    }

    @NonNull
    public final List<ProxyEndpoint> getSentLocations() {
        // Returns the field itself, so callers see and can change the internal list.
        return this.sentLocations;
    }

    public final int getMessageId() {
        return this.messageId;
    }

    public final int getRecipientCount() {
        return this.recipientCount;
    }

    public final boolean isAccepted() {
        return this.accepted;
    }

    public final boolean hasNoLocations() {
        return this.noLocations;
    }

    public final boolean isInboxFull() {
        return this.inboxFull;
    }

    /**
     * The server answered with an error: sending it again will not help.
     */
    public final boolean isPermanentFailure() {
        // Can be true together with isAccepted when one attempt succeeded and a later reply
        // reported an error.
        return this.failed;
    }

    /**
     * No endpoint answered (read or send errors, or no reply in time).
     */
    public final boolean isTimeout() {
        // Also true when a reply was unreadable or was not a type-0 packet, since those paths
        // leave both accepted and failed false.
        return !this.accepted && !this.failed && !this.noLocations;
    }

    public final void enableExtendedTimeout() {
        // Has an effect only if called before the body is first built and cached.
        this.extendedTimeout = true;
    }
}
