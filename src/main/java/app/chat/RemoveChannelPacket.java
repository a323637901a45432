/*
 * Sends a single "remove_channel" command for a channel name to the session's proxy endpoint over
 * a new TcpConnection. The packet is signed. When the request target is enabled it carries no
 * encryption key; otherwise it is encrypted with the session key, and with neither the payload is
 * null. A parsed response with an empty error sets errorFlag and, for protocol version above 1,
 * records clts. completed is set after any response.
 */
package app.chat;

import androidx.annotation.NonNull;

import app.connection.Connection;
import app.connection.MessageEncoder;
import app.connection.PacketParser;
import app.connection.TcpConnection;
import app.core2.ImageUtils;
import app.crypto.Key;
import app.ui.ProxyEndpoint;
import app.util2.StringUtils;

import org.json.JSONObject;

public final class RemoveChannelPacket extends SendWorker {

    public RemoveChannelPacket(SessionManager owner, String name) {
        super(owner);
        channelName = name;
        // Without an endpoint no request is queued, so nothing is sent.
        ProxyEndpoint proxy = owner.getSession().getEndpoint();
        if (proxy != null) {
            entries.add(new Request(new ProxyEndpoint(proxy)));
        }
    }

    public final long getClts() {
        return clts;
    }

    public final int getVersion() {
        return version;
    }

    public final boolean hasError() {
        return errorFlag;
    }

    @Override
    protected final Connection openConnection(Request request) {
        return new TcpConnection();
    }

    @Override
    protected final byte[] buildPayload(@NonNull Request request) {
        Connection connection = request.connection;
        if (connection != null) {
            // An enabled target gets a signed packet with no encryption key.
            if (request.target.isEnabled()) {
                byte[] payload = MessageEncoder.encodeSigned(
                    true,
                    buildRemoveBody(channelName, version),
                    name,
                    connection.getKey(),
                    connection.getRemote(),
                    tag,
                    null,
                    null,
                    null,
                    false);
                return payload;
            }
            Key encryptionKey = this.request.getSession().getSession();
            if (encryptionKey != null) {
                byte[] payload = MessageEncoder.encodeSigned(
                    true,
                    buildRemoveBody(channelName, version),
                    name,
                    connection.getKey(),
                    connection.getRemote(),
                    tag,
                    null,
                    null,
                    encryptionKey,
                    false);
                return payload;
            }
        }
        // Null is returned when there is no connection, or when the target is disabled and there
        // is no session key.
        return null;
    }

    @Override
    protected final void onResponse(Request request) {
        PacketParser parser = request.parser;
        if (parser != null && parser.getPacketType() == 0) {
            try {
                JSONObject body = new JSONObject(parser.getBodyString());
                String error = body.optString("error", "");
                if (ImageUtils.isEmpty(error)) {
                    // clts is read only for protocol version above 1, defaulting to -1 when the
                    // field is missing; otherwise it stays 0.
                    if (version > 1) {
                        clts = body.optLong("clts", -1L);
                    }
                    // errorFlag, which hasError returns, is set only when the "error" field is
                    // empty or missing.
                    errorFlag = true;
                }
            } catch (Throwable t) {
                // A parse failure leaves clts and errorFlag unchanged.
                t.getMessage();
            }
        }
        // completed is set for every response, including unrecognized or unparsable ones.
        completed = true;
    }

    @Override
    protected final void onReadError(Request request) {
        closing = true;
        Log2.logError("failed to read");
        super.onReadError(request);
    }

    @Override
    protected final void onSendError(Request request) {
        closing = true;
        Log2.logError("failed to send");
        super.onSendError(request);
    }

    private final String channelName;
    /**
     * Read once at construction; both the "v" field and the clts check use it.
     */
    private final int version = Sessions.getProtocolVersion();
    private long clts;
    private boolean errorFlag;

    /**
     * Callers pass the protocol version as the second argument, which is written as "v". Example:
     * version 2 and name "ops" give {"command":"remove_channel","v":2,"name":"ops"}, with the name
     * escaped by JSONObject.quote.
     */
    private static byte[] buildRemoveBody(String channelName, long clts) {
        String cmdRemoveChannel = "remove_channel";
        StringBuilder jsonBuilder = new StringBuilder();
        jsonBuilder.append("{\"");
        jsonBuilder.append("command");
        jsonBuilder.append("\":\"");
        jsonBuilder.append(cmdRemoveChannel);
        jsonBuilder.append("\",\"");
        jsonBuilder.append("v");
        jsonBuilder.append("\":");
        jsonBuilder.append(clts);
        jsonBuilder.append(",\"");
        jsonBuilder.append("name");
        jsonBuilder.append("\":");
        jsonBuilder.append(JSONObject.quote(channelName));
        jsonBuilder.append("}");
        String json = jsonBuilder.toString();
        return StringUtils.toUtf8Bytes(json);
    }

    @Override
    protected final int getTimeout() {
        return 5000;
    }
}
