package app.chat;

import androidx.annotation.NonNull;

import app.channel.ChatEntry;
import app.connection.Connection;
import app.connection.MessageEncoder;
import app.ui.ProxyEndpoint;
import app.util2.StringUtils;

import org.json.JSONObject;

/**
 * Sends one keep-alive for a tunnel message id to a single endpoint over TCP or UDP. isSuccess
 * reports the outcome.
 */
public final class TunnelKeepAliveRequest extends SendWorker {
    private final ChatEntry contact;
    private final boolean tcp;
    private final int messageId;
    private boolean success;

    public TunnelKeepAliveRequest(SessionManager controller, ChatEntry chatEntry, ProxyEndpoint endpoint, boolean tcp, int messageId) {
        super(controller);
        this.contact = chatEntry;
        this.messageId = messageId;
        this.tcp = tcp;
        Request request = new Request();
        request.target = endpoint;
        entries.add(request);
    }

    @Override
    protected final byte[] buildPayload(@NonNull Request request) {
        Connection connection = request.connection;
        if (connection != null) {
            // For messageId 7 this is {"command":"message_ka","message_id":7}.
            String body = "{\"command\":\"" + "message_ka" + "\",\"" + "message_id" + "\":" + messageId + "}";
            // No recipient key is passed. Only the connection's own keys are used.
            return MessageEncoder.encodeWithOptions(
                    false,
                    StringUtils.toUtf8Bytes(body),
                    name,
                    connection.getKey(), connection.getRemote(),
                    true,
                    tag,
                    this.request.getCurrentChannelName(),
                    null,
                    null, null,
                    false);
        }
        return null;
    }

    @Override
    protected final void onResponse(Request request) {
        // The error text records how far handling got: "invalid response" for a missing or
        // non-zero packet, "invalid json" if parsing throws, and otherwise the server's error.
        String error = "invalid response";
        if (request.parser != null && request.parser.getPacketType() == 0) {
            error = "invalid json";
            try {
                JSONObject jobj = new JSONObject(request.parser.getBodyString());
                // Only status "success", in any letter case, counts. A missing status fails even
                // if there is no error field.
                if (jobj.optString("status").equalsIgnoreCase("success")) {
                    success = true;
                    error = "unknown";
                } else {
                    error = jobj.optString("error", "");
                }
            } catch (Throwable ignored) {
            }
        }
        if (!success) {
            StringBuilder tag = new StringBuilder("Failed to send tunnel ka [");
            tag.append(messageId);
            tag.append("] to ");
            tag.append(contact);
            tag.append(" (");
            tag.append(tcp ? "TCP " : "UDP ");
            tag.append(request.target);
            tag.append("; ");
            tag.append(error);
            tag.append(")");
            Log2.logError(tag.toString());
        }
    }

    @Override
    protected final void onReadError(Request request) {
        StringBuilder tag = new StringBuilder("Failed to send tunnel ka [");
        tag.append(messageId);
        tag.append("] to ");
        tag.append(contact);
        tag.append(" (");
        tag.append(tcp ? "TCP " : "UDP ");
        tag.append(request.target);
        tag.append(", read error)");
        Log2.logError(tag.toString());
        super.onReadError(request);
    }

    @Override
    protected final void onSendError(Request request) {
        StringBuilder tag = new StringBuilder("Failed to send tunnel ka [");
        tag.append(messageId);
        tag.append("] to ");
        tag.append(contact);
        tag.append(" (");
        tag.append(tcp ? "TCP " : "UDP ");
        tag.append(request.target);
        tag.append(", send error)");
        Log2.logError(tag.toString());
        super.onSendError(request);
    }

    @Override
    protected final Connection openConnection(Request request) {
        // Kind 3 is used for TCP and 2 for UDP. The same flag picks the log label.
        return createMessage(tcp ? 3 : 2);
    }

    @Override
    protected final int getTimeout() {
        return 5000;
    }

    public final boolean isSuccess() {
        return success;
    }
}
