/*
 * Sends one channel moderation command for a username, such as block, mute, kick or a role change,
 * and records the outcome. The constructor builds the JSON payload. It queues a single Request for
 * the channel's address only when both the address and the public key are known; otherwise it
 * stores an error and queues nothing. buildPayload signs the payload with the channel's public key
 * over the opened connection, and onResponse reads the server's JSON error field to decide
 * success.
 */
package app.chat;

import androidx.annotation.NonNull;

import app.channel.Channel2;
import app.connection.Connection;
import app.connection.MessageEncoder;
import app.connection.PacketParser;
import app.core.ServerClock;
import app.crypto.Key;
import app.ui.ProxyEndpoint;
import app.util2.StringUtils;

import org.json.JSONObject;

public final class ChannelModerationRequest extends SendWorker {
    /**
     * Delegates with a zero duration, so the payload carries no duration or release fields.
     */
    public ChannelModerationRequest(SessionManager client, Channel2 channel, int action, String username) {
        this(client, channel, action, username, 0);
    }

    private Key publicKey;
    private final byte[] payload;
    private String error;
    /**
     * Starts true and is cleared only by a response whose JSON has no non-empty error, so
     * timeouts, transport errors and bad replies all leave it set.
     */
    protected boolean failed = true;

    public String getError() {
        return error;
    }

    @Override
    protected byte[] buildPayload(@NonNull Request request) {
        Connection connection = request.connection;
        if (connection != null) {
            return MessageEncoder.encodeSigned(
                false,
                this.payload,
                name,
                connection.getKey(),
                connection.getRemote(),
                tag,
                null,
                null,
                publicKey,
                false
            );
        }
        // No bytes are produced when the request has no connection, and the reason is kept in
        // error.
        error = "no connection";
        return null;
    }

    @Override
    protected void onResponse(Request request) {
        // Any response, valid or not, marks the work completed; only the parsing below decides
        // whether failed is cleared.
        completed = true;
        PacketParser parser = request.parser;
        if (parser != null && parser.getPacketType() == 0) {
            try {
                JSONObject json = new JSONObject(parser.getBodyString());
                // A missing error key yields the empty default, which counts as success.
                String value = json.optString("error", "");
                if (value.length() > 0) {
                    error = value;
                } else {
                    failed = false;
                }
            } catch (Throwable ex) {
                error = "bad json: " + ex;
            }
        } else {
            error = "bad response";
        }
    }

    @Override
    protected void onReadError(Request request) {
        closing = true;
        error = "read error";
        super.onReadError(request);
    }

    @Override
    protected void onSendError(Request request) {
        closing = true;
        error = "send error";
        super.onSendError(request);
    }

    public ChannelModerationRequest(SessionManager controller, Channel2 channel, int action, String username, long durationMs) {
        super(controller);
        StringBuilder sb = new StringBuilder();
        sb.append('{');
        sb.append('"').append("command").append('"').append(':').append('"');
        // Action codes 1 to 11 map to command names; any other code appends nothing, which leaves
        // an empty command value.
        switch (action) {
            case 1:
                sb.append("channel_block");
                break;
            case 2:
                sb.append("channel_unblock");
                break;
            case 3:
                sb.append("add_moderator");
                break;
            case 4:
                sb.append("remove_moderator");
                break;
            case 5:
                sb.append("add_admin");
                break;
            case 6:
                sb.append("remove_admin");
                break;
            case 7:
                sb.append("add_trusted");
                break;
            case 8:
                sb.append("remove_trusted");
                break;
            case 9:
                sb.append("channel_mute");
                break;
            case 10:
                sb.append("channel_unmute");
                break;
            case 11:
                sb.append("channel_kick");
                break;
        }
        sb.append('"').append(',');
        sb.append('"').append("username").append('"').append(':').append(JSONObject.quote(username));
        // Both values are whole seconds from integer division. For example, a durationMs of 90500
        // gives duration 90 and release (device time + 90500) / 1000, an absolute time based on
        // ServerClock.getDeviceTime.
        if (durationMs > 0) {
            sb.append(',');
            sb.append('"').append("duration").append('"').append(':').append(durationMs / 1000);
            sb.append(',');
            sb.append('"').append("release").append('"').append(':').append((ServerClock.getDeviceTime() + durationMs) / 1000);
        }
        sb.append('}');
        this.payload = StringUtils.toUtf8Bytes(sb.toString());

        // The payload is built before these checks, so it exists even when no Request is queued.
        ProxyEndpoint location = channel.getAddress();
        if (location != null) {
            publicKey = channel.getPublicKey();
            if (publicKey != null) {
                Request req = new Request();
                req.target = location;
                entries.add(req);
            } else {
                error = "public key is unknown";
            }
        } else {
            error = "location is unknown";
        }
    }

    @Override
    protected int getTimeout() {
        return 5000;
    }

    @Override
    protected Connection openConnection(Request request) {
        return createMessage(1);
    }
}
