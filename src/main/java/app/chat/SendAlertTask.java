package app.chat;

import app.channel.ChatEntry;
import app.channel.ChatUser;
import app.connection.Connection;
import app.connection.MessageEncoder;
import app.connection.PacketParser;
import app.crypto.Cipher;
import app.crypto.Key;
import app.ui.NamedItem;
import app.ui.ProxyEndpoint;
import app.util2.StringUtils;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * Sends an encrypted alert ("alert") to a user at each of the user's locations, as SendTextTask
 * sends a text. sent, recipients and error are filled in from the responses.
 */
public final class SendAlertTask extends SendWorker {
    private final byte[] payload;
    private final ChatUser recipient;
    private final Cipher keyPair;
    private int recipients;
    private boolean sent;
    private String error;

    public SendAlertTask(SessionManager owner, ChatUser recipient, String text, Cipher keyPair, boolean sendSMS, String uid, long timeOrder, boolean allowP2P, @NonNull NamedItem author) {
        super(owner);
        this.recipient = recipient;
        this.keyPair = keyPair;
        JSONObject json = new JSONObject();
        try {
            json.put("command", "alert").put("message", text).put("to", recipient == null ? null : recipient.getName())
                    .put("id", owner.getGroupManager().nextMessageId()).put("uid", uid)
                    .put("author_full_name", author.getLabel()).put("sts", timeOrder / 1000);
        } catch (Exception ignored) {
        }
        payload = StringUtils.toUtf8Bytes(json.toString());
        if (recipient == null) {
            return;
        }
        for (ProxyEndpoint location : recipient.getLocations()) {
            Request request = new Request();
            request.target = location;
            entries.add(request);
        }
        if (entries.isEmpty()) {
            Log2.logError("Can't send alert to offline " + recipient);
        } else {
            Log2.logInfo("Sending encrypted alert to " + recipient);
        }
    }

    @Override
    protected final byte[] buildPayload(@NonNull Request request) {
        Connection c = request.connection;
        ChatEntry chatEntry = recipient;
        if (c == null || chatEntry == null) {
            return null;
        }
        Key key = chatEntry.getLocation();
        if (key == null) {
            key = this.request.findChannel(chatEntry);
            chatEntry.setLocation(key);
        }
        if (key == null) {
            Log2.logError("Failed to send alert to " + chatEntry + " (" + request.target + ", no public key)");
            return null;
        }
        return MessageEncoder.encodeWithOptions(false, payload, name, c.getKey(), c.getRemote(), true, tag, this.request.getCurrentChannelName(), null, key, keyPair, false);
    }

    @Override
    protected final Connection openConnection(Request request) {
        return createMessage(3);
    }

    @Override
    protected final void onResponse(Request request) {
        PacketParser packetParser = request.parser;
        if (packetParser == null || packetParser.getPacketType() != 0) {
            error = "unrecognized content";
        } else {
            try {
                JSONObject response = new JSONObject(packetParser.getBodyString());
                error = response.optString("error", "");
                recipients = response.optInt("recipients");
            } catch (Throwable t) {
                error = "can't parse";
            }
        }
        if ("".equals(error)) {
            // One successful location marks the whole alert as sent.
            sent = true;
            Log2.logInfo("Sent alert to " + recipient + " (" + request.target + ")");
        } else {
            Log2.logInfo("Failed to send alert to " + recipient + " (" + request.target + ", error: " + error + ")");
            if (sent) {
                error = "";
            }
        }
    }

    @Override
    protected final void onReadError(Request request) {
        if (!sent) {
            error = "read error";
        }
        super.onReadError(request);
    }

    @Override
    protected final void onSendError(Request request) {
        if (!sent) {
            error = "send error";
        }
        super.onSendError(request);
    }

    @Override
    protected final int getTimeout() {
        return 5000;
    }

    public final String getError() {
        return error;
    }

    public final boolean isSent() {
        return sent;
    }

    /**
     * How many got the alert, as the server's reply says.
     */
    public final int getRecipients() {
        return recipients;
    }
}
