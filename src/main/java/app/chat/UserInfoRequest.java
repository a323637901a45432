/*
 * Fetches a username's private details, email and phone with their verification flags, from the
 * session's current node. The constructor queues one Request to a copy of that node if one exists.
 * buildPayload encodes a get_user_info command, signed with the session key unless the target is
 * enabled. onResponse fills the fields and sets loaded on a reply without error.
 */
package app.chat;

import androidx.annotation.NonNull;

import app.connection.Connection;
import app.connection.MessageEncoder;
import app.connection.PacketParser;
import app.connection.TcpConnection;
import app.crypto.Key;
import app.ui.ProxyEndpoint;
import app.util2.StringUtils;

import org.json.JSONObject;

public final class UserInfoRequest extends SendWorker {
    public UserInfoRequest(SessionManager client, String username) {
        super(client);
        this.username = username;
        // The endpoint is copied into a new ProxyEndpoint; with no current node, no Request is
        // queued.
        ProxyEndpoint activeEndpoint = this.request.getSession().copyCurrentNode();
        if (activeEndpoint != null) {
            entries.add(new Request(new ProxyEndpoint(activeEndpoint)));
        }
    }

    private final String username;

    private String email;
    private boolean emailVerified;
    private String phone;
    private boolean phoneVerified;
    private boolean loaded;

    @Override
    protected int getTimeout() {
        return 5000;
    }

    @Override
    protected byte[] buildPayload(@NonNull Request request) {
        Connection connection = request.connection;
        if (connection != null) {
            // An enabled target gets the command with a null key. Otherwise the session key is
            // needed, and without it the send stops with a logged error.
            if (request.target.isEnabled()) {
                return MessageEncoder.encodeSigned(
                    true,
                    buildUserInfoCommand(username),
                    name,
                    connection.getKey(),
                    connection.getRemote(),
                    tag,
                    null,
                    null,
                    null,
                    false
                );
            } else {
                Key key = this.request.getSession().getSession();
                if (key != null) {
                    return MessageEncoder.encodeSigned(
                        true,
                        buildUserInfoCommand(username),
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
                Log2.logError("Can't request private info (can't encrypt data)");
            }
        } else {
            Log2.logError("Can't request private info (can't create connection)");
        }
        return null;
    }

    @Override
    protected void onResponse(Request request) {
        PacketParser parser = request.parser;
        if (parser != null && parser.getPacketType() == 0) {
            // A JSON parse failure is swallowed, leaving every field unset and loaded false.
            try {
                JSONObject json = new JSONObject(parser.getBodyString());
                String error = json.optString("error", "");
                // Only an empty error fills the fields. optString and optBoolean give an empty
                // string and false for missing keys.
                if (error.length() == 0) {
                    email = json.optString("email");
                    phone = json.optString("phone");
                    json.optString("paypal");
                    phoneVerified = json.optBoolean("phone_verified");
                    emailVerified = json.optBoolean("email_verified");
                    loaded = true;
                } else {
                    Log2.logError("Failed to get user info for " + username + " (" + error + ")");
                }
            } catch (Throwable ignored) {
            }
        }
        // completed is set for every response, including invalid packets and server errors, so
        // callers must check isLoaded to know whether data arrived.
        completed = true;
    }

    @Override
    protected void onReadError(Request request) {
        closing = true;
        super.onReadError(request);
    }

    @Override
    protected void onSendError(Request request) {
        closing = true;
        super.onSendError(request);
    }

    @Override
    protected void onConnectError(Request request) {
        // A connect failure only marks closing; unlike read and send errors, it does not call the
        // base handling.
        closing = true;
    }

    @Override
    protected Connection openConnection(Request request) {
        return new TcpConnection();
    }

    /**
     * For username user1 this yields {"command":"get_user_info","username":"user1"}, with the name
     * escaped by JSONObject.quote.
     */
    private static byte[] buildUserInfoCommand(String username) {
        StringBuilder sb = new StringBuilder();
        sb.append('{');

        sb.append('"').append("command").append('"').append(':')
            .append('"').append("get_user_info").append('"').append(',');

        sb.append('"').append("username").append('"').append(':').append(JSONObject.quote(username));

        sb.append('}');
        return StringUtils.toUtf8Bytes(sb.toString());
    }

    public String getEmail() {
        return email;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    public String getPhone() {
        return phone;
    }

    public boolean isPhoneVerified() {
        return phoneVerified;
    }

    /**
     * True only after a reply without error was parsed; until then the getters above return null
     * or false.
     */
    public boolean isLoaded() {
        return loaded;
    }
}
