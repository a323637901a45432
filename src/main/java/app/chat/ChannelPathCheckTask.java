/*
 * Asks the server whether a channel path is available, running as a SendWorker on the secondary
 * network core. The constructor queues one request aimed at the active config's default server,
 * copying the enabled flag and description of the session's current node. buildPayload encodes a
 * channel_check_path command for that request. onResponse stores either the "available" flag or
 * the server's error text, and isAvailable and isInvalidPath report them.
 */
package app.chat;

import androidx.annotation.NonNull;

import app.connection.Connection;
import app.connection.MessageEncoder;
import app.connection.PacketParser;
import app.connection.TcpConnection;
import app.crypto.Key;
import app.ui.AppGlobals;
import app.ui.ProxyEndpoint;
import app.util2.StringUtils;

import org.json.JSONObject;

public final class ChannelPathCheckTask extends SendWorker {
    private final String path;
    private String error;
    /**
     * Volatile because onResponse writes it from the network core's loop thread while isAvailable
     * may be read on another thread.
     */
    private volatile boolean available;

    public ChannelPathCheckTask(SessionManager controller, String path) {
        super(controller, NetworkCore.SecondaryNetworkCore.getInstance());
        this.path = path;
        // Without a current node, no request is added, so nothing is sent for this path.
        ProxyEndpoint proxy = controller.getSession().copyCurrentNode();
        if (proxy != null) {
            entries.add(new Request(new ProxyEndpoint(AppGlobals.getActiveConfig().getDefaultServer(), proxy.isEnabled(), proxy.getDescription())));
        }
    }

    @Override
    protected byte[] buildPayload(@NonNull Request entry) {
        JSONObject json = new JSONObject();
        byte[] body = null;
        try {
            json.put("command", "channel_check_path");
            json.put("path", path);
            body = StringUtils.toUtf8Bytes(json.toString());
        } catch (Throwable ex) {
            Log2.logException("Failed generating profile path check json", ex);
        }
        Connection conn = entry.connection;
        // If the JSON could not be built or the request has no connection, this logs and returns
        // null.
        if (conn != null && body != null) {
            // An enabled target is encoded with no extra key. Otherwise the session's key is
            // required, and if it is null the method returns null without logging.
            if (entry.target.isEnabled()) {
                return MessageEncoder.encodeKeyed(true, body, name, conn.getKey(), conn.getRemote(), tag, "channel_check_path", 0, null, null, null);
            }
            Key key = this.request.getSession().getSession();
            if (key != null) {
                return MessageEncoder.encodeKeyed(true, body, name, conn.getKey(), conn.getRemote(), tag, "channel_check_path", 0, null, null, key);
            }
        } else {
            Log2.logError("Can't set profile data (can't create connection)");
        }
        return null;
    }

    @Override
    protected void onResponse(Request entry) {
        PacketParser packet = entry.parser;
        // Only packet type 0 is read. Any other reply leaves available false and closing
        // untouched.
        if (packet != null && packet.getPacketType() == 0) {
            try {
                JSONObject json = new JSONObject(packet.getBodyString());
                String err = json.optString("error", "");
                // An empty error means success. optBoolean yields false when "available" is
                // missing.
                if (err.length() == 0) {
                    available = json.optBoolean("available");
                } else {
                    closing = true;
                    error = err;
                }
            } catch (Throwable ex) {
                // A parse failure closes the task but leaves error null, so isInvalidPath returns
                // false afterwards.
                closing = true;
            }
        }
    }

    @Override
    protected Connection openConnection(Request entry) {
        return new TcpConnection();
    }

    public boolean isAvailable() {
        return available;
    }

    public boolean isInvalidPath() {
        // Compares against the exact server error text. The constant on the left keeps this false,
        // not throwing, when no error was stored.
        return "invalid path".equals(error);
    }

    @Override
    protected int getTimeout() {
        return 10000;
    }
}
