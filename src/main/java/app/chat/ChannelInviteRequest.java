package app.chat;

import androidx.annotation.NonNull;

import app.channel.ChatEntry;
import app.connection.Connection;
import app.core2.ImageUtils;
import app.crypto.Key;
import app.connection.MessageEncoder;
import app.ui.ProxyEndpoint;
import app.util2.StringUtils;

import org.json.JSONObject;

/**
 * Sends a channel_invite command to every endpoint of the contact. sent becomes true after the
 * first confirmed response.
 */
public final class ChannelInviteRequest extends SendWorker {
    private final String channelName;
    private final String phone;
    private final ChatEntry contact;
    private boolean sent;

    public ChannelInviteRequest(SessionManager controller, ChatEntry chatEntry, String channelName, String phoneNumber) {
        super(controller);
        request = controller;
        contact = chatEntry;
        this.channelName = channelName;
        phone = phoneNumber;
        // The entry is dereferenced here, so the constructor requires a non-null chatEntry.
        for (ProxyEndpoint target : chatEntry.getMessages()) {
            Request request = new Request();
            request.target = target;
            entries.add(request);
        }
    }

    /**
     * For name "ops", contact "u1" and an empty phone this gives
     * {"command":"channel_invite","name":"ops","to":"u1"}.
     */
    private byte[] buildChannelInvite() {
        StringBuilder payload = new StringBuilder("{\"").append("command").append("\":\"").append("channel_invite").append("\",\"")
                .append("name").append("\":").append(JSONObject.quote(channelName)).append(",\"")
                .append("to").append("\":").append(JSONObject.quote(contact.getName()));
        if (!ImageUtils.isEmpty(phone)) {
            payload.append(",\"");
            payload.append("ph");
            payload.append("\":");
            payload.append(JSONObject.quote(phone));
        }
        payload.append("}");
        return StringUtils.toUtf8Bytes(payload.toString());
    }

    @Override
    protected final byte[] buildPayload(@NonNull Request request) {
        if (request.connection == null) {
            return null;
        }
        else if (Sessions.getProtocolVersion() <= 1) {
            return MessageEncoder.encodeSigned(false,
                    buildChannelInvite(),
                    name,
                    request.connection.getKey(),
                    request.connection.getRemote(),
                    tag, null, null, null, false);
        }
        else {
            Key key = null;
            if (contact != null) {
                key = contact.getLocation();
            }
            else {
                key = null;
            }
            if (key != null) {
                return MessageEncoder.encodeSigned(false,
                        buildChannelInvite(),
                        name,
                        request.connection.getKey(),
                        request.connection.getRemote(),
                        tag, null, null, key, false);
            }
        }
        return null;
    }

    @Override
    protected final void onResponse(Request request) {
        // Success needs packet type 0 and an empty or missing error. Parse failures are ignored
        // and leave sent unchanged.
        if (request.parser != null && request.parser.getPacketType() == 0) {
            try {
                JSONObject jSONObject = new JSONObject(request.parser.getBodyString());
                if (jSONObject.optString("error", "").length() == 0) {
                    sent = true;
                }
            } catch (Throwable th) {
            }
        }
        if (sent) {
            StringBuilder sb = new StringBuilder("Sent channel invite to ");
            sb.append(contact);
            sb.append(" (");
            Log2.logError(sb.append(request.target).append(")").toString());
        }
    }

    @Override
    protected final void onReadError(Request request) {
        StringBuilder sb = new StringBuilder("Failed to send channel invite to ");
        sb.append(contact);
        sb.append(" (");
        Log2.logError(sb.append(request.target).append(", read error)").toString());
        super.onReadError(request);
    }

    @Override
    protected final void onSendError(Request request) {
        StringBuilder sb = new StringBuilder("Failed to send channel invite to ");
        sb.append(channelName);
        sb.append(" (");
        Log2.logError(sb.append(request.target).append(", send error)").toString());
        super.onSendError(request);
    }

    @Override
    protected final Connection openConnection(Request request) {
        // Uses connection kind 1, unlike the 2 or 3 chosen by the tunnel and text requests.
        return createMessage(1);
    }

    @Override
    protected final int getTimeout() {
        return 5000;
    }
}
