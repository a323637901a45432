package app.chat;

import androidx.annotation.NonNull;

import app.channel.Channel2;
import app.connection.Connection;
import app.connection.MessageEncoder;
import app.connection.PacketParser;
import app.crypto.Key;
import app.util2.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Worker that retrieves a channel's administrators and moderators, online or not:
 * {"command":"get_channel_admins","name":"ops"} is answered with {"admins":[…],"moderators":[…]}.
 */
public final class ChannelAdminDetailsTask extends SendWorker {
    private final Channel2 channel;
    private final List<String> admins = new ArrayList<>();
    private final List<String> moderators = new ArrayList<>();
    private boolean success;

    public ChannelAdminDetailsTask(SessionManager controller, Channel2 channel) {
        super(controller);
        this.channel = channel;
        entries.add(new Request());
    }

    @Override
    protected byte[] buildPayload(@NonNull Request request) {
        Connection connection = request.connection;
        if (connection == null) {
            return null;
        }
        byte[] body = StringUtils.toUtf8Bytes("{\"command\":\"get_channel_admins\",\"name\":" + JSONObject.quote(channel.getName()) + "}");
        if (this.request.getSession().isUseTls()) {
            return MessageEncoder.encodeUnsigned(false, body, name, connection.getKey(), connection.getRemote(), tag, null, null, false);
        }
        Key tokenKey = this.request.getSession().getSession();
        return tokenKey == null ? null : MessageEncoder.encodeSigned(false, body, name, connection.getKey(), connection.getRemote(), tag, null, null, tokenKey, false);
    }

    @Override
    protected void onResponse(Request request) {
        PacketParser parser = request.parser;
        try {
            JSONObject json = new JSONObject(parser.getBodyString());
            if (parser.getPacketType() != 0 || !json.optString("error", "").isEmpty()) {
                Log2.logError("Failed to get " + channel + " admins (" + json.optString("error") + ")");
                return;
            }
            addNames(json.optJSONArray("admins"), admins);
            addNames(json.optJSONArray("moderators"), moderators);
            success = true;
        } catch (Throwable ex) {
            Log2.logError("Failed to get " + channel + " admins (" + ex + ")");
        }
    }

    private static void addNames(JSONArray names, List<String> to) {
        for (int i = 0; names != null && i < names.length(); i++) {
            to.add(names.optString(i));
        }
    }

    @Override
    protected Connection openConnection(Request request) {
        return createMessage(0);
    }

    @Override
    protected int getTimeout() {
        return 5000;
    }

    public final List<String> getAdmins() {
        return admins;
    }

    public final List<String> getModerators() {
        return moderators;
    }

    public final boolean isSuccess() {
        return success;
    }
}
