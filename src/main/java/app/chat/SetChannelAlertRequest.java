/*
 * Sends a set_channel_alert command that sets a channel's alert level on the server, and reports
 * whether it took effect. One Request is queued at construction. buildPayload encodes the JSON
 * command without a key when the session uses TLS and otherwise signs it with the session key.
 * onResponse marks success only for a type-0 packet whose JSON carries no error.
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

public final class SetChannelAlertRequest extends SendWorker {
    private String error;
    /**
     * Set only by onResponse after a reply without error; every failure path leaves it false.
     */
    private boolean succeeded;
    private Channel2 channel;
    private int level;

    public SetChannelAlertRequest(SessionManager client, Channel2 channel, int level) {
        super(client);

        this.channel = channel;
        this.level = level;

        entries.add(new Request());
    }

    @Override
    protected int getTimeout() {
        return 5000;
    }

    @Override
    protected byte[] buildPayload(@NonNull Request request) {
        Connection connection = request.connection;
        if (connection != null) {
            // The TLS check comes first, so the session key is looked up only when TLS is off.
            if (this.request.getSession().isUseTls()) {
                return MessageEncoder.encodeUnsigned(
                    false,
                    buildSetAlertCommand(),
                    name,
                    connection.getKey(),
                    connection.getRemote(),
                    tag,
                    null,
                    null,
                    false
                );
            }
            Key key = this.request.getSession().getSession();
            if (key != null) {
                return MessageEncoder.encodeSigned(
                    false,
                    buildSetAlertCommand(),
                    name,
                    connection.getKey(),
                    connection.getRemote(),
                    tag,
                    null,
                    null,
                    key,
                    false
                );
            }
            // With neither TLS nor a session key, nothing is sent: the failure is recorded and
            // null is returned.
            reportFailure("can't encrypt data");
        } else {
            reportFailure("can't create connection");
        }
        return null;
    }

    @Override
    protected void onResponse(Request request) {
        PacketParser packet = request.parser;
        if (packet == null || packet.getPacketType() != 0) {
            reportFailure("invalid response");
            return;
        }
        try {
            JSONObject json = new JSONObject(packet.getBodyString());
            String error = json.optString("error", "");
            if (!ImageUtils.isEmpty(error)) {
                reportFailure(error);
            } else {
                succeeded = true;
                Log2.logInfo("Set " + channel + " alerts level to " + level);
            }
        } catch (Throwable ignored) {
            reportFailure("invalid json");
        }
    }

    @Override
    protected void onReadError(Request request) {
        reportFailure("read error");
        // The failure is recorded before the base handling runs.
        super.onReadError(request);
    }

    @Override
    protected void onSendError(Request request) {
        reportFailure("send error");
        super.onSendError(request);
    }

    /**
     * Keeps and logs only the first error, so a send error followed by later failures still
     * reports the original cause.
     */
    private void reportFailure(String error) {
        if (this.error == null) {
            this.error = error;
            Log2.logError("Failed to set " + channel + " alert level to " + level + " (" + error + ")");
        }
    }

    @Override
    protected Connection openConnection(Request request) {
        return createMessage(0);
    }

    public boolean isSucceeded() {
        return succeeded;
    }

    /**
     * For a channel named news at level 2 this yields
     * {"command":"set_channel_alert","name":"news","level":2}. The name goes through
     * JSONObject.quote, so quotes and backslashes in it are escaped.
     */
    private byte[] buildSetAlertCommand() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");

        sb.append('"').append("command").append('"').append(':')
            .append('"').append("set_channel_alert").append('"').append(',');

        sb.append('"').append("name").append('"').append(':').append(JSONObject.quote(channel.getName()));
        sb.append(',');

        sb.append('"').append("level").append('"').append(':').append(level);

        sb.append("}");

        return StringUtils.toUtf8Bytes(sb.toString());
    }
}
