package app.chat;

import androidx.annotation.NonNull;

import app.connection.Connection;
import app.connection.MessageEncoder;
import app.connection.PacketParser;
import app.connection.TcpConnection;
import app.core2.ImageUtils;
import app.util2.StringUtils;

import org.json.JSONObject;

/**
 * Sends one "check_user" request for a username and only logs problems. The result is not returned
 * to any caller.
 */
public final class UserCheckTask extends SendWorker {
    private final String username;
    private String error;
    private boolean answered;

    /**
     * The server answered the check (getError then tells whether it refused the name).
     */
    public boolean isAnswered() {
        return answered;
    }

    /**
     * The first problem the check met (the server's error for a taken name), or null.
     */
    public String getError() {
        return error;
    }

    private static byte[] buildCheckUserPacket(String username) {
        StringBuilder sb = new StringBuilder();
        sb.append("{\"command\":\"check_user\",\"username\":");
        // JSONObject.quote escapes the name and adds the quotes, so any username gives valid JSON.
        sb.append(JSONObject.quote(username));
        sb.append("}");
        return StringUtils.toUtf8Bytes(sb.toString());
    }

    public UserCheckTask(SessionManager appController, String username) {
        super(appController);
        this.username = username;
        // The single request is queued at construction.
        // Without a session it goes straight to a server.
        this.entries.add(new Request(appController.getDirectServer()));
    }

    @Override
    protected final byte[] buildPayload(@NonNull Request request) {
        Connection connection = request.connection;
        if (connection == null) {
            reportError("can't create connection");
            return null;
        }
        // An unencrypted session sends the packet unsigned. Otherwise a session key is required,
        // and without one nothing is sent.
        // A connection of its own (no session) sends it unsigned too.
        if (request.target != null || this.request.getSession().isUseTls()) {
            return MessageEncoder.encodeUnsigned(false, UserCheckTask.buildCheckUserPacket(this.username),
                    this.name, connection.getKey(), connection.getRemote(), this.tag,
                    null, null, false);
        }
        app.crypto.Key key = this.request.getSession().getSession();
        if (key != null) {
            return MessageEncoder.encodeSigned(false, UserCheckTask.buildCheckUserPacket(this.username),
                    this.name, connection.getKey(), connection.getRemote(), this.tag,
                    null, null, key, false);
        }
        reportError("can't encrypt data");
        return null;
    }

    @Override
    protected final void onResponse(Request request) {
        String error = null;
        PacketParser parser = request.parser;
        // Only packet type 0 carries a JSON body. Any other reply is treated as unrecognized.
        if (parser != null && parser.getPacketType() == 0) {
            answered = true;
            try {
                // A missing "error" field reads as empty, which counts as success.
                error = new JSONObject(parser.getBodyString()).optString("error", "");
                if (!ImageUtils.isEmpty(error)) {
                    reportError(error);
                }
            } catch (Throwable t) {
                reportError(t.getClass().getName() + "; " + t.getMessage());
            }
        } else {
            reportError("unrecognized response");
        }
        // Marked completed whatever the outcome, so a failed check is not retried.
        this.completed = true;
    }

    @Override
    protected final void onReadError(Request request) {
        // A read error stops the worker. Unlike the send path, the base handler is not called
        // here.
        closing = true;
        reportError("read error");
    }

    @Override
    protected final void onSendError(Request request) {
        closing = true;
        reportError("send error");
        super.onSendError(request);
    }

    private void reportError(String msg) {
        if (error == null) {
            error = msg;
        }
        Log2.logError("Failed to perform user check (" + msg + ")");
    }

    @Override
    protected final Connection openConnection(Request request) {
        return request.target != null ? new TcpConnection() : createMessage(0);
    }

    @Override
    protected final int getTimeout() {
        return 5000;
    }
}
