/*
 * Tells a node that this client is online, together with a list of endpoints to redirect to, over
 * a fresh TCP connection to the given address. buildPayload writes a status_update command and
 * encodes it. The exchange counts as done as soon as the connection is ready to read or any
 * response arrives. cancel also disconnects the connection this request opened.
 */
package app.chat;

import androidx.annotation.Nullable;
import androidx.annotation.NonNull;

import app.connection.Connection;
import app.connection.MessageEncoder;
import app.connection.TcpConnection;
import app.ui.ProxyEndpoint;
import app.util2.StringUtils;

import java.util.List;

public final class StatusUpdateRequest extends SendWorker {
    @Nullable
    private final List<ProxyEndpoint> redirectTo;
    /**
     * Set by openConnection and kept so cancel can disconnect it; null until a connection is
     * opened.
     */
    private TcpConnection connection;

    public StatusUpdateRequest(SessionManager client, String name, String tag, @Nullable List<ProxyEndpoint> redirectTo, ProxyEndpoint address) {
        super(client);
        this.name = name;
        this.tag = tag;
        this.redirectTo = redirectTo;
        entries.add(new Request(address));
    }

    @Override
    public void cancel() {
        super.cancel();

        if (connection != null) {
            connection.disconnect();
        }
    }

    @Override
    protected int getTimeout() {
        return 5000;
    }

    @Override
    protected byte[] buildPayload(@NonNull Request request) {
        Connection connection = request.connection;
        if (connection != null) {
            List<ProxyEndpoint> redirect = redirectTo;

            StringBuilder sb = new StringBuilder("{\"command\":\"status_update\",\"status\":\"online\",\"redirect_to\":[");
            // Null entries are skipped, and the first flag puts commas only between written nodes.
            // For example, [a, null, b] yields ["a","b"] via format(false), and a null list gives
            // an empty array.
            if (redirect != null) {
                boolean first = true;
                for (ProxyEndpoint node: redirect) {
                    if (node == null) {
                        continue;
                    }
                    if (!first) {
                        sb.append(",");
                    }
                    first = false;
                    sb.append("\"");
                    sb.append(node.format(false));
                    sb.append("\"");
                }
            }
            sb.append("]}");
            return MessageEncoder.encodeWithOptions(
                false,
                StringUtils.toUtf8Bytes(sb.toString()),
                name,
                connection.getKey(),
                connection.getRemote(),
                true,
                tag,
                null,
                null,
                null,
                null,
                false
            );
        }
        return null;
    }

    @Override
    protected void onResponse(Request request) {
        completed = true;
    }

    @Override
    protected void onReadReady(Request request) {
        // Being readable is enough to finish both this request and the whole job; no reply body is
        // checked.
        request.complete = true;
        completed = true;
    }

    @Override
    protected void onReadError(Request request) {
        // Read and send errors set closing before the base handling runs.
        closing = true;
        super.onReadError(request);
    }

    @Override
    protected void onSendError(Request request) {
        closing = true;
        super.onSendError(request);
    }

    @Override
    protected Connection openConnection(Request request) {
        connection = new TcpConnection();
        return connection;
    }
}
