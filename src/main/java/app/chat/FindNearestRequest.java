/*
 * Asks one proxy endpoint, over a new TCP connection, for nearby locations and collects the usable
 * endpoints from its reply. The constructor queues a single request. buildPayload encodes a
 * find_nearest command with that connection's key and remote. onResponse reads the location array
 * of the JSON body. The completed flag is set when the first usable endpoint is added, and closing
 * is set when a reply yields none or a send or read fails.
 */
package app.chat;

import androidx.annotation.NonNull;

import app.connection.Connection;
import app.connection.MessageEncoder;
import app.connection.PacketParser;
import app.connection.TcpConnection;
import app.ui.ProxyEndpoint;
import app.util2.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FindNearestRequest extends SendWorker {
    private ArrayList<ProxyEndpoint> results;

    public FindNearestRequest(SessionManager controller, ProxyEndpoint endpoint, String channel, String tag) {
        super(controller);
        this.name = channel;
        this.tag = tag;
        Request r = new Request();
        r.target = endpoint;
        entries.add(r);
    }

    @Override
    protected final byte[] buildPayload(@NonNull Request request) {
        Connection cn = request.connection;
        // Without a connection no payload can be built, so null is returned.
        if (cn != null) {
            String s = "{\"" + "command" + "\":\"" + "find_nearest" + "\"}";
            return MessageEncoder.encodeWithOptions(false, StringUtils.toUtf8Bytes(s), name, cn.getKey(), cn.getRemote(), true, tag, null, null, null, null, false);
        }
        return null;
    }

    @Override
    protected final void onResponse(Request request) {
        PacketParser parser = request.parser;
        if (parser != null && parser.getPacketType() == 0) {
            try {
                JSONObject json = new JSONObject(parser.getBodyString());
                String error = json.optString("error", "");
                // A non-empty error adds nothing, and parse failures are swallowed by the catch
                // below, so both cases fall through to the completed check.
                if (error.length() == 0) {
                    JSONArray location = json.getJSONArray("location");
                    for (int i = 0; i < location.length(); i = i + 1) {
                        String uri = location.optString(i, "");
                        ProxyEndpoint pe = new ProxyEndpoint(uri, false);
                        if (pe.isUsable()) {
                            // The list is created lazily, so a reply with no usable entry leaves
                            // getResults returning null; for example, three entries of which one
                            // is usable give a list of one.
                            if (results == null) {
                                results = new ArrayList<ProxyEndpoint>();
                                completed = true;
                            }
                            results.add(pe);
                        }
                    }
                }
            } catch (Throwable t) {}
        }
        if (!completed) {
            closing = true;
        }
    }

    @Override
    protected final void onReadError(Request request) {
        closing = true;
        super.onReadError(request);
    }

    @Override
    protected final void onSendError(Request request) {
        closing = true;
        super.onSendError(request);
    }

    @Override
    protected final int getTimeout() {
        return 5000;
    }

    @Override
    protected final Connection openConnection(Request request) {
        return new TcpConnection();
    }

    public final List<ProxyEndpoint> getResults() {
        return results;
    }
}
