/*
 * Builds a channel-connect request as UTF-8 JSON once, in the public constructor, and hands back
 * the same bytes each time buildPayload is called.
 */
package app.chat;

import app.core2.ImageUtils;
import app.util2.StringUtils;

import org.json.JSONObject;

public class ChannelConnectMessage extends ChannelRequest {
    /**
     * Set only by the public constructor; the package-private constructor leaves it null, so
     * buildPayload then returns null.
     */
    byte[] payload;

    ChannelConnectMessage(SessionManager sessionManager) {
        super(sessionManager);
    }

    /**
     * The channel name and pass hash are escaped with JSONObject.quote, but command is written
     * raw, so it must not contain quotes or backslashes. When ImageUtils.isEmpty reports the pass
     * hash empty, the passhash key is left out, e.g. {"command":"channel_connect","name":"lobby"}.
     */
    final byte[] buildConnectPayload(String command, String channelName, String passHash) {
        StringBuilder jsonBuilder = new StringBuilder();

        jsonBuilder.append("{\"").append("command")
                .append("\":\"").append(command)
                .append("\",\"").append("name")
                .append("\":").append(JSONObject.quote(channelName));

        if (!ImageUtils.isEmpty(passHash)) {
            jsonBuilder.append(",\"").append("passhash")
                    .append("\":").append(JSONObject.quote(passHash));
        }

        jsonBuilder.append("}");
        return StringUtils.toUtf8Bytes(jsonBuilder.toString());
    }

    public ChannelConnectMessage(SessionManager sessionManager, String channelName, String passHash) {
        super(sessionManager);
        this.payload = buildConnectPayload("channel_connect", channelName, passHash);
    }

    @Override
    protected final byte[] buildPayload() {
        return this.payload;
    }
}
