package app.chat;

import androidx.annotation.NonNull;

import app.connection.Connection;
import app.connection.MessageEncoder;
import app.connection.PacketParser;
import app.connection.TcpConnection;
import app.util2.StringUtils;

import org.json.JSONObject;

/**
 * Sends one "create_account" request (user name, password, e-mail, phone), as UserCheckTask sends
 * check_user: through the session, or without one straight to a server. getErrorCode gives the
 * language pack's code of the server's refusal.
 */
public final class CreateAccountTask extends SendWorker {
    private final String body;
    private boolean created;
    private int errorCode;

    public CreateAccountTask(SessionManager appController, String username, String password, String email, String phone) {
        super(appController);
        body = "{\"command\":\"create_account\",\"username\":" + JSONObject.quote(username) + ",\"password\":"
                + JSONObject.quote(password) + ",\"email\":" + JSONObject.quote(email) + ",\"phone\":" + JSONObject.quote(phone) + "}";
        this.entries.add(new Request(appController.getDirectServer()));
    }

    /**
     * The server created the account.
     */
    public boolean isCreated() {
        return created;
    }

    /**
     * Why it was not created: a taken name (3), a character not allowed (24), a short name (26),
     * the device's (23) or the day's (25) account limit, else 0 (the service is unavailable).
     */
    public int getErrorCode() {
        return errorCode;
    }

    @Override
    protected byte[] buildPayload(@NonNull Request request) {
        Connection connection = request.connection;
        if (connection == null) {
            return null;
        }
        if (request.target != null || this.request.getSession().isUseTls()) {
            return MessageEncoder.encodeUnsigned(false, StringUtils.toUtf8Bytes(body), name, connection.getKey(),
                    connection.getRemote(), tag, null, null, false);
        }
        app.crypto.Key key = this.request.getSession().getSession();
        return key == null ? null : MessageEncoder.encodeSigned(false, StringUtils.toUtf8Bytes(body), name,
                connection.getKey(), connection.getRemote(), tag, null, null, key, false);
    }

    @Override
    protected void onResponse(Request request) {
        PacketParser parser = request.parser;
        if (parser != null && parser.getPacketType() == 0) {
            try {
                String error = new JSONObject(parser.getBodyString()).optString("error", "");
                created = error.isEmpty();
                switch (error) {
                    case "username taken":
                        errorCode = 3;
                        break;
                    case "invalid character":
                        errorCode = 24;
                        break;
                    case "username too short":
                        errorCode = 26;
                        break;
                    case "too many accounts":
                        errorCode = 23;
                        break;
                    case "too many accounts today":
                        errorCode = 25;
                        break;
                    default:
                        break;
                }
                if (!created) {
                    Log2.logError("Failed to create account (" + error + ")");
                }
            } catch (Throwable t) {
                Log2.logError("Failed to create account (" + t.getClass().getName() + "; " + t.getMessage() + ")");
            }
        }
        this.completed = true;
    }

    @Override
    protected Connection openConnection(Request request) {
        return request.target != null ? new TcpConnection() : createMessage(0);
    }

    @Override
    protected int getTimeout() {
        return 5000;
    }
}
