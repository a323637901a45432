package app.chat;

import androidx.annotation.NonNull;

import app.connection.Connection;
import app.connection.MessageEncoder;
import app.connection.PacketParser;
import app.connection.TcpConnection;
import app.core2.ArrayList2;
import app.core2.ImageUtils;
import app.crypto.Key;
import app.ui.ProxyEndpoint;
import app.util2.StringUtils;

import java.util.Base64;

import org.json.JSONObject;

/**
 * Fetches an image that a sender uploaded (ImageUploadTask) from the servers its message names, one
 * server after the other: "download_image" with the id, the reply's "data" holding the bytes in
 * Base64. A small request gets the thumbnail first and then the full image; each part goes to
 * onData, and a false answer stops the download.
 */
public abstract class ImageDownloadRequest extends SendWorker {
    private final String[] servers;
    private final String id;
    private boolean small;
    private ArrayList2 serverQueue;
    private boolean complete;
    private boolean notFound;
    private String error;

    /**
     * time is the message's send time; the request itself does not need it.
     */
    public ImageDownloadRequest(SessionManager manager, String[] servers, String id, boolean small, long time) {
        super(manager, NetworkCore.SecondaryNetworkCore.getInstance());
        this.servers = servers;
        this.id = id;
        this.small = small;
        queueServers();
    }

    /**
     * Takes the downloaded bytes of one part; large is true for the full image. False stops the
     * download.
     */
    public abstract boolean onData(boolean large, byte[] data);

    /**
     * Every server is asked again for the next part.
     */
    private void queueServers() {
        serverQueue = new ArrayList2();
        if (servers != null && servers.length > 0) {
            ProxyEndpoint node = request.getSession().copyCurrentNode();
            for (String server : servers) {
                serverQueue.add(new ProxyEndpoint(server, node.isEnabled(), node.getDescription()));
            }
        }
        moveNextServer();
    }

    private boolean moveNextServer() {
        if (entries != null && serverQueue != null && !serverQueue.isEmpty()) {
            entries.add(new Request((ProxyEndpoint) serverQueue.get(0)));
            serverQueue.remove(0);
            return true;
        }
        return false;
    }

    @Override
    protected final byte[] buildPayload(@NonNull Request entry) {
        Connection connection = entry.connection;
        if (connection == null) {
            return null;
        }
        byte[] packet = StringUtils.toUtf8Bytes("{\"command\":\"download_image\",\"id\":" + JSONObject.quote(id)
                + ",\"thumb\":" + small + "}");
        if (entry.target.isEnabled()) {
            return MessageEncoder.encodeUnsigned(false, packet, name, connection.getKey(), connection.getRemote(), tag, null, null, false);
        }
        Key key = request.getSession().getSession();
        if (key == null) {
            setError("can't encrypt data");
            return null;
        }
        return MessageEncoder.encodeSigned(false, packet, name, connection.getKey(), connection.getRemote(), tag, null, null, key, false);
    }

    @Override
    protected final void onResponse(Request entry) {
        PacketParser parser = entry.parser;
        if (parser == null || parser.getPacketType() != 0) {
            setError("invalid response");
            moveNextServer();
            return;
        }
        byte[] data;
        try {
            JSONObject json = new JSONObject(parser.getBodyString());
            String text = json.optString("error", "");
            if (!ImageUtils.isEmpty(text)) {
                // A server that does not hold the id sends the next one no request.
                setError(text);
                notFound = "not found".equals(text);
                if (!notFound) {
                    moveNextServer();
                }
                return;
            }
            data = Base64.getDecoder().decode(json.optString("data", ""));
        } catch (Throwable t) {
            setError("invalid json");
            moveNextServer();
            return;
        }
        if (!onData(!small, data)) {
            closing = true;
            return;
        }
        if (small) {
            small = false;
            queueServers();
        } else {
            complete = true;
        }
    }

    @Override
    protected final void onConnectError(Request entry) {
        setError("connect error");
        moveNextServer();
    }

    @Override
    protected final void onReadError(Request entry) {
        setError("read error");
        moveNextServer();
    }

    @Override
    protected final void onSendError(Request entry) {
        setError("send error");
        moveNextServer();
    }

    @Override
    protected final Connection openConnection(Request entry) {
        return new TcpConnection();
    }

    @Override
    protected final int getTimeout() {
        return 60000;
    }

    /**
     * Only the first error is kept.
     */
    private void setError(String value) {
        if (ImageUtils.isEmpty(error)) {
            error = value;
        }
    }

    /**
     * True once the full image was taken.
     */
    public final boolean isComplete() {
        return complete;
    }

    public final boolean isNotFound() {
        return notFound;
    }

    public final String getError() {
        return error;
    }
}
