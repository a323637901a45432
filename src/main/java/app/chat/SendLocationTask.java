package app.chat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.channel.Channel2;
import app.channel.ChatEntry;
import app.connection.Connection;
import app.connection.MessageEncoder;
import app.contacts.model.Contact;
import app.core2.ImageUtils;
import app.crypto.Cipher;
import app.crypto.Key;
import app.ui.NamedItem;
import app.ui.ProxyEndpoint;
import app.util2.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a location ("send_location": latitude, longitude, rgl, acc, optional emergency_id) to a
 * user or a channel, encrypted with the recipient's key, to every endpoint where it is signed in.
 * sent, rid, recipients and error are filled in from the responses, as for text messages.
 */
public final class SendLocationTask extends SendWorker {
    private final ChatEntry recipient;
    @Nullable
    private final Cipher cipher;
    private final byte[] payload;
    private boolean sent;
    private long rid;
    private int recipients;
    private String error;

    public SendLocationTask(SessionManager owner, @Nullable Cipher cipher, String uid, Contact contact, double latitude, double longitude,
                            @Nullable String address, double accuracy, long timestamp, boolean retry, boolean online,
                            @Nullable String emergencyId, @NonNull NamedItem author) {
        super(owner);
        this.recipient = (contact instanceof ChatEntry) ? (ChatEntry) contact : null;
        this.cipher = cipher;
        StringBuilder m = new StringBuilder();
        m.append("{\"command\":\"send_location\"");
        m.append(",\"latitude\":").append(number(latitude));
        m.append(",\"longitude\":").append(number(longitude));
        m.append(",\"acc\":").append(number(accuracy));
        m.append(",\"rgl\":").append(JSONObject.quote(address != null ? address : ""));
        m.append(",\"id\":").append(owner.getGroupManager().nextMessageId());
        m.append(",\"uid\":").append(JSONObject.quote(uid));
        if (!ImageUtils.isEmpty(emergencyId)) {
            m.append(",\"emergency_id\":").append(JSONObject.quote(emergencyId));
        }
        m.append(",\"author_full_name\":").append(JSONObject.quote(author.getLabel()));
        // Whole seconds as for text messages; the fix time itself in milliseconds.
        m.append(",\"sts\":").append(timestamp / 1000);
        m.append(",\"timestamp\":").append(timestamp).append("}");
        payload = StringUtils.toUtf8Bytes(m.toString());
        if (recipient == null || !online) {
            Log2.logError("Can't send location to " + contact + (online ? "" : " (not online)"));
            return;
        }
        StringBuilder routes = new StringBuilder();
        for (ProxyEndpoint target : recipient.getMessages()) {
            Request request = new Request();
            request.target = target;
            entries.add(request);
            routes.append(routes.length() == 0 ? " [TCP " : ", TCP ").append(target);
        }
        if (routes.length() > 0) {
            Log2.logInfo("Sending location to " + recipient + routes + "]" + (retry ? " (retry)" : ""));
        } else {
            Log2.logError("Can't send location to offline " + recipient);
        }
    }

    /** A coordinate as JSON writes it; NaN and infinities are no coordinates. */
    private static String number(double value) {
        try {
            return JSONObject.numberToString(value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    protected byte[] buildPayload(@NonNull Request request) {
        Connection c = request.connection;
        if (c == null || recipient == null) {
            return null;
        }
        Key key = recipient.getLocation();
        if (key == null && !(recipient instanceof Channel2)) {
            key = this.request.findChannel(recipient);
            recipient.setLocation(key);
        }
        if (key == null) {
            Log2.logError("Failed to send location to " + recipient + " (" + request.target + ", no public key)");
            return null;
        }
        return MessageEncoder.encodeWithOptions(false, payload, name, c.getKey(), c.getRemote(), true, tag,
                this.request.getCurrentChannelName(), null, key, cipher, false);
    }

    @Override
    protected Connection openConnection(Request request) {
        return createMessage(3);
    }

    @Override
    protected void onResponse(Request request) {
        boolean ok = false;
        error = "unrecognized content";
        if (request.parser != null && request.parser.getPacketType() == 0) {
            try {
                JSONObject reply = new JSONObject(request.parser.getBodyString());
                error = reply.optString("error", "");
                if (error.length() == 0) {
                    rid = reply.optLong("rid");
                    recipients = reply.optInt("recipients");
                    ok = true;
                    sent = true;
                }
            } catch (Throwable t) {
                error = "can't parse";
            }
        }
        Log2.logInfo((ok ? "Sent location to " : "Failed to send location to ") + recipient + " (" + request.target
                + (ok ? ")" : ", error: " + error + ")"));
    }

    @Override
    protected void onReadError(Request request) {
        error = "read error";
        super.onReadError(request);
    }

    @Override
    protected void onSendError(Request request) {
        error = "send error";
        super.onSendError(request);
    }

    @Override
    protected int getTimeout() {
        return 5000;
    }

    public boolean isSent() {
        return sent;
    }

    public String getError() {
        return error;
    }

    public long getRid() {
        return rid;
    }

    public int getRecipients() {
        return recipients;
    }
}
