/*
 * Asks the server for a channel's alert level with a get_channel_alert command naming the channel,
 * sent unsigned over TLS or signed with the session key. A reply is accepted only as a type-0
 * packet whose JSON has no error and a level from 0 to 3, which sets success. Every other outcome
 * records the first error text and logs it once.
 */
package app.chat;

import androidx.annotation.NonNull;

import app.channel.Channel2;
import app.connection.Connection;
import app.connection.MessageEncoder;
import app.connection.PacketParser;
import app.core2.ImageUtils;
import app.crypto.Key;
import app.util2.StringUtils;

import org.json.JSONObject;

/** Worker that retrieves the alert level of a channel. */
public final class ChannelAlertRequest extends SendWorker {
    private final Channel2 channel;
    /**
     * Stays -1 until a reply arrives; an out-of-range level is still stored here even though
     * success stays false.
     */
    private int level = -1;
    private boolean success;
    private String error;

    public ChannelAlertRequest(SessionManager controller, Channel2 channel) {
        super(controller);
        this.channel = channel;
        entries.add(new Request());
    }

    /**
     * For a channel named ops this yields {"command":"get_channel_alert","name":"ops"} in UTF-8,
     * with JSONObject.quote escaping the name.
     */
    private byte[] buildPayload() {
        StringBuilder sb = new StringBuilder();
        sb.append("{\"");
        sb.append("command");
        sb.append("\":\"");
        sb.append("get_channel_alert");
        sb.append("\",\"");
        sb.append("name");
        sb.append("\":");
        sb.append(JSONObject.quote(channel.getName()));
        sb.append("}");
        return StringUtils.toUtf8Bytes(sb.toString());
    }

    /**
     * Keeps only the first error and logs only then, so later failures in the same run neither
     * overwrite it nor log again.
     */
    private void setError(String errorText) {
        if (error == null) {
            error = errorText;
            Log2.logError("Failed to get " + channel + " alert level (" + errorText + ")");
        }
    }

    @Override
    protected byte[] buildPayload(@NonNull Request request) {
        Connection connection = request.connection;
        if (connection != null) {
            // TLS sends the body unsigned; otherwise it must be signed with the session key, and a
            // missing key fails the payload.
            if (this.request.getSession().isUseTls()) {
                return MessageEncoder.encodeUnsigned(false, buildPayload(), name, connection.getKey(), connection.getRemote(), tag, null, null, false);
            } else {
                Key tokenKey = this.request.getSession().getSession();
                if (tokenKey != null) {
                    return MessageEncoder.encodeSigned(false, buildPayload(), name, connection.getKey(), connection.getRemote(), tag, null, null, tokenKey, false);
                } else {
                    setError("can't encrypt data");
                    return null;
                }
            }
        }
        setError("can't create connection");
        return null;
    }

    @Override
    protected void onResponse(Request request) {
        PacketParser parser = request.parser;
        if (parser != null && parser.getPacketType() == 0) {
            try {
                JSONObject json = new JSONObject(parser.getBodyString());
                String s = json.optString("error", "");
                // A non-empty error field from the server ends processing before level is read.
                if (!ImageUtils.isEmpty(s)) {
                    setError(s);
                    return;
                }
                // A missing level defaults to -1, which falls to the default branch and is
                // reported as invalid.
                level = json.optInt("level", -1);
                switch (level) {
                    case 0:
                    case 3:
                    case 1:
                    case 2:
                        success = true;
                        break;
                    default:
                        setError("invalid level " + level);
                        break;
                }
                return;
            } catch (Throwable ex) {
            }
            // Reached only when parsing threw, since the try block returns on every other path.
            setError("invalid json");
            return;
        }
        // A missing parser or a packet type other than 0 lands here.
        setError("invalid response");
    }

    @Override
    protected void onReadError(Request request) {
        setError("read error");
        super.onReadError(request);
    }

    @Override
    protected void onSendError(Request request) {
        setError("send error");
        super.onSendError(request);
    }

    @Override
    protected Connection openConnection(Request request) {
        return createMessage(0);
    }

    @Override
    protected int getTimeout() {
        return 5000;
    }

    /** Returns the alert level received from the server. */
    public final int getLevel() {
        return level;
    }

    /** Returns {@code true} if request was successful. */
    public final boolean isSuccess() {
        return success;
    }
}
