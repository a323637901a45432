/*
 * Sends one channel alert as a signed, encrypted payload to every proxy endpoint of a channel and
 * records the outcome. The constructor queues one Request per endpoint and builds the JSON body
 * once. For each Request the worker calls openConnection, then buildPayload encodes that shared
 * body for that connection, and afterwards onResponse, onSendError or onReadError reports the
 * result. The outcome fields are shared across all endpoints, so they hold whatever the last
 * reporting target left, and callers read them through the getters once sending ends.
 */
package app.chat;

import androidx.annotation.NonNull;

import app.account.Account2;

import app.channel.Channel2;
import app.channel.ChatEntry;
import contacts.ContactList;

import app.connection.Connection;
import app.connection.MessageEncoder;
import app.connection.PacketParser;

import app.core2.ImageUtils;

import app.crypto.Key;

import app.ui.NamedItem;
import app.ui.ProxyEndpoint;

import app.util2.StringUtils;

import dispatch.DispatchRequest;

import org.json.JSONObject;

public final class CallAlertSender extends SendWorker {
    @NonNull
    private final NamedItem author;
    private final Channel2 channel;
    /**
     * Holds the reason from the latest failing target. A successful response with an empty error
     * field leaves it as the empty string.
     */
    private String error;
    private byte[] payload;
    private int recipients;
    private long requestId;
    /**
     * Set by any one successful response and never cleared, so it is true if at least one endpoint
     * accepted the alert.
     */
    private boolean sent;
    private String voiceId;

    public CallAlertSender(SessionManager controller, Channel2 channel, String message, int level, String emergencyId, @NonNull NamedItem author) {
        super(controller);
        this.channel = channel;
        this.author = author;
        int endpoints = 0;
        // Collects a log suffix naming the endpoints. With endpoints A and B it reads " [UDP A,
        // UDP B]", because the separator is added only from the second endpoint on.
        StringBuilder targets = new StringBuilder().append(" [");
        for (ProxyEndpoint endpoint : channel.getEndpoints()) {
            Request request = new Request();
            request.target = endpoint;
            this.entries.add(request);
            endpoints++;
            if (endpoints > 1) {
                targets.append(", ");
            }
            targets.append("UDP ").append(request.target);
        }
        targets.append("]");
        // With no endpoints no Request is queued, so only the error is logged and nothing is sent.
        if (endpoints > 0) {
            Log2.logInfo("Sending encrypted alert to " + channel + targets);
        } else {
            Log2.logError("Can't send alert to offline " + channel);
        }
        byte[] payload;
        if (this.channel == null) {
            payload = null;
        } else {
            String company;
            // The body is assembled by hand, and text values go through JSONObject.quote so that
            // quotes and control characters are escaped. For message "hi" and level 2 it starts
            // {"command":"channel_alert","message":"hi","level":2. emergency_id is added only when
            // it is non-empty.
            StringBuilder json = new StringBuilder().append("{\"").append("command").append("\":\"").append("channel_alert").append("\",\"").append("message").append("\":").append(JSONObject.quote(message)).append(",\"").append("level").append("\":").append(level);
            if (!ImageUtils.isEmpty(emergencyId)) {
                json.append(",\"").append("emergency_id").append("\":").append(JSONObject.quote(emergencyId));
            }
            ContactList conversation = this.request.getConversation();
            // Company fields are written only when the channel has a controller. The name comes
            // from the conversation and falls back to the current user's custom status when empty.
            // A null name or logo becomes an empty string.
            if (this.channel.getController() != null) {
                company = conversation.getCompanyName();
                if (ImageUtils.isEmpty(company)) {
                    company = ((Account2) this.request.getCurrentUser()).getCustomStatus();
                }
                json.append(",\"").append("company_name").append("\":").append(JSONObject.quote(company != null ? company : ""));
                json.append(",\"").append("company_logo").append("\":");
                company = conversation.getCompanyLogo();
                json.append(JSONObject.quote(company != null ? company : ""));
            }
            // The call-ID fragment is appended as returned, just before the closing brace.
            json.append(DispatchRequest.callIdJsonFragment(this.channel));
            // author_full_name is added only when the conversation allows the author to be shown.
            if (conversation.isAuthorVisible()) {
                json.append(",\"").append("author_full_name").append("\":").append(JSONObject.quote(this.author.getLabel()));
            }
            payload = StringUtils.toUtf8Bytes(json.append("}").toString());
        }
        this.payload = payload;
    }

    @Override
    protected final Connection openConnection(Request target) {
        return createMessage(1);
    }

    @Override
    protected final byte[] buildPayload(@NonNull Request target) {
        Connection connection = target.connection;
        ChatEntry channel = this.channel;
        // If the connection or the channel is null, no payload is built. Returning null covers
        // that case as well as the missing-key case below.
        if (!(connection == null || channel == null)) {
            Key publicKey = channel.getPublicKey();
            if (publicKey != null) {
                // The same JSON body is signed and encrypted separately for each target, using
                // that connection's key and remote together with the channel's public key.
                return MessageEncoder.encodeSigned(false, this.payload, this.name, connection.getKey(), connection.getRemote(), this.tag, this.request.getCurrentChannelName(), null, publicKey, false);
            }
            StringBuilder sb = new StringBuilder().append("Failed to send call alert to ");
            Log2.logError(sb.append(channel).append(" (").append(target.target).append(", no public key)").toString());
        }
        return null;
    }

    @Override
    protected final void onSendError(Request target) {
        // The send and read error handlers set the error before calling the base handler, so
        // getError reflects the latest failed target.
        this.error = "send error";
        StringBuilder sb = new StringBuilder().append("Failed to send call alert to ");
        Log2.logError(sb.append(this.channel).append(" (").append(target.target).append(", send error)").toString());
        super.onSendError(target);
    }

    @Override
    protected final void onResponse(Request target) {
        boolean success = false;
        PacketParser response = target.parser;
        // Only a parsed response of packet type 0 is read as JSON. A null parser or any other type
        // counts as unrecognized content.
        if (response == null || response.getPacketType() != 0) {
            this.error = "unrecognized content";
        } else {
            try {
                JSONObject jo = new JSONObject(response.getBodyString());
                // An absent error field yields "", which counts as success. The values vid,
                // recipients and rid are then copied, and the opt getters give empty or zero
                // defaults when any of them is missing.
                this.error = jo.optString("error", "");
                if (this.error.length() == 0) {
                    success = true;
                    this.voiceId = jo.optString("vid");
                    this.recipients = jo.optInt("recipients");
                    this.requestId = jo.optLong("rid");
                }
            } catch (Throwable th) {
                // Any exception while parsing, including invalid JSON, is recorded as can't parse
                // and is not passed on.
                this.error = "can't parse";
            }
        }
        if (success) {
            this.sent = true;
            Log2.logInfo(new StringBuilder().append("Sent call alert to ").append(this.channel).append(" (").append(target.target).append(")").toString());
            return;
        }
        Log2.logError(new StringBuilder().append("Failed to send call alert to ").append(this.channel).append(" (").append(target.target).append(", error: ").append(this.error).append(")").toString());
    }

    @Override
    protected final void onReadError(Request target) {
        this.error = "read error";
        StringBuilder sb = new StringBuilder().append("Failed to send call alert to ");
        Log2.logError(sb.append(this.channel).append(" (").append(target.target).append(", read error)").toString());
        super.onReadError(target);
    }

    @Override
    protected final int getTimeout() {
        return 5000;
    }

    public final String getError() {
        return this.error;
    }

    public final int getRecipients() {
        return this.recipients;
    }

    public final long getRequestId() {
        return this.requestId;
    }

    public final String getVoiceId() {
        return this.voiceId;
    }

    public final boolean getSent() {
        return this.sent;
    }
}
