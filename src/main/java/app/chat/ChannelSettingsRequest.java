package app.chat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.connection.Connection;
import app.connection.MessageEncoder;
import app.connection.PacketParser;
import app.connection.TcpConnection;
import app.contacts.model.ChannelType;
import app.crypto.Key;
import app.ui.AppGlobals;
import app.ui.ProxyEndpoint;
import app.util2.StringUtils;

import org.json.JSONObject;

/**
 * Creates a channel (create_channel) or changes an owned channel's settings (update_channel):
 * description, type, password protection and a new password (sent as its hash). Runs on the
 * secondary core, as the path check does.
 */
public final class ChannelSettingsRequest extends SendWorker {
    private final String command;
    private final String channelName;
    private final String description;
    private final ChannelType type;
    @Nullable
    private final Boolean passwordProtected;
    @Nullable
    private final String password;
    private volatile boolean succeeded;
    private volatile int errorCode = -1;

    /**
     * passwordProtected null leaves the protection as it is; password null keeps the password.
     */
    public ChannelSettingsRequest(SessionManager controller, String command, String channelName, String description,
            ChannelType type, @Nullable Boolean passwordProtected, @Nullable String password) {
        super(controller, NetworkCore.SecondaryNetworkCore.getInstance());
        this.command = command;
        this.channelName = channelName;
        this.description = description;
        this.type = type;
        this.passwordProtected = passwordProtected;
        this.password = password;
        ProxyEndpoint proxy = controller.getSession().copyCurrentNode();
        // With no proxy endpoint, no request is queued and the request fails.
        if (proxy != null) {
            entries.add(new Request(new ProxyEndpoint(AppGlobals.getActiveConfig().getDefaultServer(), proxy.isEnabled(), proxy.getDescription())));
        }
    }

    @Override
    protected byte[] buildPayload(@NonNull Request entry) {
        byte[] body = null;
        try {
            JSONObject json = new JSONObject();
            json.put("command", command);
            json.put("name", channelName);
            json.put("description", description != null ? description : "");
            json.put("type", type != null ? type.getCode() : ChannelType.OPEN.getCode());
            if (passwordProtected != null) {
                json.put("password_protected", passwordProtected.booleanValue());
            }
            if (password != null) {
                json.put("password", StringUtils.encodeString(password));
            }
            body = StringUtils.toUtf8Bytes(json.toString());
        } catch (Throwable ex) {
            Log2.logException("Failed generating channel settings json", ex);
        }
        Connection conn = entry.connection;
        if (conn != null && body != null) {
            if (entry.target.isEnabled()) {
                return MessageEncoder.encodeKeyed(true, body, name, conn.getKey(), conn.getRemote(), tag, command, 0, null, null, null);
            }
            Key key = this.request.getSession().getSession();
            if (key != null) {
                return MessageEncoder.encodeKeyed(true, body, name, conn.getKey(), conn.getRemote(), tag, command, 0, null, null, key);
            }
        }
        return null;
    }

    @Override
    protected void onResponse(Request entry) {
        PacketParser packet = entry.parser;
        if (packet != null && packet.getPacketType() == 0) {
            try {
                JSONObject json = new JSONObject(packet.getBodyString());
                // An empty "error" means the server took the settings; otherwise "code" is the
                // error code the screens format.
                if (json.optString("error", "").isEmpty()) {
                    succeeded = true;
                } else {
                    errorCode = json.optInt("code", -1);
                    Log2.logError("(CHANNEL) " + command + " of " + channelName + " failed (" + json.optString("error") + ")");
                }
            } catch (Throwable ex) {
                Log2.logException("Bad " + command + " response", ex);
            }
        }
        completed = true;
    }

    @Override
    protected Connection openConnection(Request entry) {
        return new TcpConnection();
    }

    public boolean isSucceeded() {
        return succeeded;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    protected int getTimeout() {
        return 10000;
    }
}
