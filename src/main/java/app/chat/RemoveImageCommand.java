/*
 * Asks each gateway host in turn to remove a stored image by id over a plain TCP connection. The
 * constructor turns the host list into ProxyEndpoints and queues the first one as a Request. A
 * connect, send or read error moves on to the next host, while a parsed response ends the attempt
 * either way. done becomes true only when a host answers with a packet of type 0 whose JSON has no
 * error field.
 */
package app.chat;

import androidx.annotation.NonNull;

import app.connection.Connection;
import app.connection.MessageEncoder;
import app.connection.PacketParser;
import app.connection.TcpConnection;
import app.core2.ArrayList2;
import app.crypto.Key;
import app.ui.ProxyEndpoint;
import app.util2.StringUtils;

import org.json.JSONObject;

/**
 * 删除存储在网关中的图像
 */
public final class RemoveImageCommand extends SendWorker {
    public RemoveImageCommand(SessionManager controller, String[] gwList, String id) {
        super(controller, NetworkCore.SecondaryNetworkCore.getInstance());

        imageId = id;

        if ((gwList != null) && (gwList.length > 0)) {
            // Every gateway takes the secure flag and port of the configured proxy endpoint; only
            // the host comes from gwList.
            ProxyEndpoint baseEndpoint = AppServices.getNetworkSettings().getProxyEndpoint();
            pending.ensureCapacity(gwList.length - 1);
            for (String host : gwList)
                pending.add(new ProxyEndpoint(host, baseEndpoint.isSecure(), baseEndpoint.getPort()));
        }

        // With a null or empty gwList nothing is queued, so no request is made and isDone2 stays
        // false.
        sendNext();
    }

    /**
     * Moves the head of pending into entries. It returns false when entries is null or no hosts
     * are left, which ends the retries.
     */
    private boolean sendNext() {
        if (entries == null)
            return false;
        if (pending.isEmpty())
            return false;
        entries.add(new Request((ProxyEndpoint) pending.get(0)));
        pending.remove(0);
        return true;
    }

    /**
     * For id "a1" this yields the UTF-8 bytes of {"command":"remove_image","id":"a1"}; the id is
     * JSON-quoted, so quotes inside it are escaped.
     */
    public static byte[] buildRemoveRequest(String imageId) {
        StringBuilder sb = new StringBuilder();
        sb.append("{\"");
        sb.append("command");
        sb.append("\":\"remove_image\",\"");
        sb.append("id");
        sb.append("\":");
        sb.append(JSONObject.quote(imageId));
        sb.append("}");
        return StringUtils.toUtf8Bytes(sb.toString());
    }

    private final ArrayList2 pending = new ArrayList2();
    private final String imageId;
    private boolean done;

    @Override
    protected final byte[] buildPayload(@NonNull Request request) {
        Connection c = request.connection;
        if (c == null)
            return null;
        ProxyEndpoint sg = request.target;
        byte[] body = buildRemoveRequest(imageId);
        // A secure endpoint is signed without the extra key argument; otherwise the key from the
        // key provider is passed as well.
        if (sg.isSecure())
            return MessageEncoder.encodeSigned(false, body, name, c.getKey(),
                    c.getRemote(), tag, null, imageId, null, false);
        Key key = AppServices.getKeyProvider().getKey();
        return MessageEncoder.encodeSigned(false, body, name, c.getKey(),
                c.getRemote(), tag, null, imageId, key, false);
    }

    @Override
    protected final void onResponse(Request request) {
        String error = null;
        PacketParser parser = request.parser;
        if ((parser != null) && (parser.getPacketType() == 0)) {
            try {
                JSONObject jo = new JSONObject(parser.getBodyString());
                String err = jo.optString("error", "");
                if (err.length() != 0) {
                    // A server-reported error sets closing instead of trying another gateway.
                    closing = true;
                    error = "server error [" + err + "]";
                }
                else {
                    done = true;
                    error = null;
                }
            }
            catch (Throwable ex) {
                closing = true;
                error = "invalid json [" + parser.getBodyString() + "]";
            }
        }
        else {
            closing = true;
            error = "invalid response [" + ((parser != null) ? parser.getBodyString() : "") + "]";
        }
        if (error != null)
            Log2.logError("Failed to remove picture (" + error + ")");
    }

    @Override
    protected final Connection openConnection(Request request) {
        return new TcpConnection();
    }

    @Override
    protected final int getTimeout() {
        return 5000;
    }

    @Override
    protected final void onConnectError(Request request) {
        sendNext();
    }

    @Override
    protected final void onReadError(Request request) {
        sendNext();
    }

    @Override
    protected final void onSendError(Request request) {
        sendNext();
    }

    public final boolean isDone2() {
        return done;
    }
}
