package app.chat;

import androidx.annotation.NonNull;

import app.connection.Connection;
import app.connection.MessageEncoder;
import app.contacts.model.Contact;
import app.core2.ImageUtils;
import app.ui.ProxyEndpoint;
import app.util2.StringUtils;

import org.json.JSONObject;

/**
 * Sends message_pause for a tunnel message to at most one endpoint. A null endpoint queues no
 * request.
 */
public class TunnelPauseRequest extends SendWorker {
    protected Contact contact;
    protected String uid;
    protected boolean tcp;
    protected int id;
    protected int size;
    private boolean lostPackets;
    private boolean paused;

    public TunnelPauseRequest(SessionManager controller, Contact contact, ProxyEndpoint endpoint, boolean tcp, String uid, int id, int size) {
        super(controller);
        this.contact = contact;
        this.uid = uid;
        this.tcp = tcp;
        this.id = id;
        this.size = size;
        if (endpoint != null) {
            Request request = new Request();
            request.target = endpoint;
            entries.add(request);
        }
    }

    @Override
    protected final byte[] buildPayload(@NonNull Request request) {
        // A null contact or connection yields no payload.
        if (contact != null && request.connection != null) {
            StringBuilder body = new StringBuilder("{");
            body.append("\"");
            body.append("command");
            body.append("\":\"");
            body.append("message_pause");
            body.append("\"");
            // uid is optional and id is used only in logs, e.g. an empty uid and size 3 give
            // {"command":"message_pause","size":3}.
            if (!ImageUtils.isEmpty(uid)) {
                body.append(",\"");
                body.append("uid");
                body.append("\":");
                body.append(JSONObject.quote(uid));
            }
            body.append(",\"");
            body.append("size");
            body.append("\":");
            body.append(size);
            body.append("}");
            return MessageEncoder.encodeWithOptions(false,
                    StringUtils.toUtf8Bytes(body.toString()),
                    name,
                    request.connection.getKey(),
                    request.connection.getRemote(),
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
        // This stays "unknown error" unless a type 0 packet was parsed. Only an empty or missing
        // error counts as success.
        String error = "unknown error";
        if (request.parser != null && request.parser.getPacketType() == 0) {
            try {
                JSONObject jSONObject = new JSONObject(request.parser.getBodyString());
                error = jSONObject.optString("error", "");
            } catch (Throwable th) {
                error = "invalid json";
            }
        }
        if (ImageUtils.isEmpty(error)) {
            StringBuilder sb = new StringBuilder("Sent tunnel pause [");
            sb.append(id);
            sb.append("] to ");
            sb.append(contact);
            sb.append(" (");
            sb.append(tcp ? "TCP " : "UDP ");
            Log2.logError(sb.append(request.target).append(")").toString());
            // Runs on the first success only, because paused is set after it. This requires the
            // instance to be an OutgoingMessage.PauseRequest, since the cast throws for any other.
            if (!paused) {
                // Only the outgoing message's own pause request reaches this point, so its owner gets notified.
                OutgoingMessage.PauseRequest pauseRequest = (OutgoingMessage.PauseRequest) this;
                OutgoingMessage message = pauseRequest.getOwner();
                // Only online-only messages are marked done and refreshed.
                if (OutgoingMessage.isOnlineOnly(message)) {
                    OutgoingMessage.markDelivered(message);
                    OutgoingMessage.updateStatusOf(message);
                }
            }
            paused = true;
            return;
        }
        // Once set, lostPackets stays true. Any failure reading "lost packets", in any letter
        // case, sets it.
        lostPackets |= error.equalsIgnoreCase("lost packets");
        StringBuilder sb = new StringBuilder("Failed to send tunnel pause [");
        sb.append(id);
        sb.append("] to ");
        sb.append(contact);
        sb.append(" (");
        sb.append(tcp ? "TCP " : "UDP ");
        sb.append(request.target);
        sb.append(", ");
        sb.append(error);
        sb.append(")");
        Log2.logError(sb.toString());
    }

    @Override
    protected final void onReadError(Request request) {
        StringBuilder sb = new StringBuilder("Failed to send tunnel pause [");
        sb.append(id);
        sb.append("] to ");
        sb.append(contact);
        sb.append(" (");
        sb.append(tcp ? "TCP " : "UDP ");
        sb.append(request.target);
        sb.append(", read error)");
        Log2.logError(sb.toString());
        super.onReadError(request);
    }

    @Override
    protected final void onSendError(Request request) {
        StringBuilder sb = new StringBuilder("Failed to send tunnel pause [");
        sb.append(id);
        sb.append("] to ");
        sb.append(contact);
        sb.append(" (");
        sb.append(tcp ? "TCP " : "UDP ");
        sb.append(request.target);
        sb.append(", send error)");
        Log2.logError(sb.toString());
        super.onSendError(request);
    }

    @Override
    protected final Connection openConnection(Request request) {
        // Kind 3 is used for TCP and 2 for UDP, matching the log label.
        return createMessage(tcp ? 3 : 2);
    }

    @Override
    protected final int getTimeout() {
        return 5000;
    }

    public final boolean hasLostPackets() {
        return lostPackets;
    }

    public final boolean isPaused() {
        return paused;
    }
}
