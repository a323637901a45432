/*
 * Asks one endpoint where a channel or node lives and collects the usable endpoints from the
 * reply. The worker base opens the TcpConnection created in openConnection, sends buildPayload's
 * bytes, and calls onResponse or an error hook. Each failure goes through recordError, so
 * getErrorMessage reports the earliest one. After completion, getLocations returns the parsed
 * list, or null if no entry was usable.
 */
package app.chat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.connection.Connection;
import app.connection.MessageEncoder;
import app.connection.PacketParser;
import app.connection.TcpConnection;
import app.contacts.model.ContactNames;
import app.ui.ProxyEndpoint;
import app.util2.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FindChannelRequest extends SendWorker {

    private final String channelName;
    private final boolean channelSearch;
    private ArrayList locations;
    private String errorMessage;
    /**
     * Kept so cancel can disconnect the socket opened for this request.
     */
    private TcpConnection connection;

    public FindChannelRequest(SessionManager request, String channelName, ProxyEndpoint ep) {
        super(request);
        this.channelName = channelName;
        // Always false from this constructor, so buildPayload takes the find_node branch.
        this.channelSearch = false;
        this.entries.add(new SendWorker.Request(ep));
    }

    @Override
    public final void cancel() {
        super.cancel();
        TcpConnection conn = this.connection;
        if (conn != null) {
            conn.disconnect();
        }
    }

    @Override
    final protected byte[] buildPayload(@NonNull SendWorker.Request connection) {
        byte[] body = null;
        Connection conn = connection.connection;
        if (conn != null) {
            // An empty or null name leaves body null, and the encoder is still called with it.
            boolean isChannel = this.channelName != null && this.channelName.length() > 0;
            if (isChannel) {
                if (this.channelSearch) {
                    body = StringUtils.toUtf8Bytes(
                        "{\"command\":\"find_channel\",\"name\":" + JSONObject.quote(this.channelName) + "}");
                } else {
                    // For example, name "room" gives
                    // {"command":"find_node","username":"room","find_channel":false}.
                    body = StringUtils.toUtf8Bytes(
                        "{\"command\":\"find_node\",\"username\":" + JSONObject.quote(this.channelName) +
                        ",\"" + "find_channel" + "\":false}");
                }
            }
            return MessageEncoder.encodeWithOptions(false, body, name, conn.getKey(), conn.getRemote(), true, tag, null, null, null, null, false);
        }
        return null;
    }

    @Override
    protected final int getTimeout() {
        // Twenty seconds for the whole lookup.
        return 20 * 1000;
    }

    @Override
    final protected Connection openConnection(SendWorker.Request connection) {
        this.connection = new TcpConnection();
        return this.connection;
    }

    @Override
    protected final void onConnectError(SendWorker.Request connection) {
        String errorText = connection.errorText;
        if (errorText == null) {
            errorText = "failed to connect";
        }
        recordError(errorText);
    }

    @Override
    protected final void onReadError(SendWorker.Request connection) {
        this.closing = true;
        recordError("failed to read");
        super.onReadError(connection);
    }

    @Override
    protected final void onResponse(SendWorker.Request connection) {
        PacketParser parser = connection.parser;
        // Only type 0 packets are parsed. For any other type, nothing is recorded here and the
        // request just completes.
        if (parser != null && parser.getPacketType() == 0) {
            try {
                JSONObject obj = new JSONObject(parser.getBodyString());
                if (!(obj.optString("error", "").length() == 0)) {
                    // A server error is not recorded when the name asked for equals the session's
                    // own account id.
                    if (!ContactNames.namesEqual(this.request.getAccountId(), this.channelName)) {
                        recordError("error");
                    }
                } else {
                    // A missing location array throws, and the exception is recorded with its
                    // class name.
                    JSONArray jsonArray = obj.getJSONArray("location");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Unusable entries are dropped. The list is created only for the first
                        // usable one, so null means none were found.
                        ProxyEndpoint ep = new ProxyEndpoint(jsonArray.optString(i, ""), false);
                        if (ep.isUsable()) {
                            if (this.locations == null) {
                                this.locations = new ArrayList();
                            }
                            this.locations.add(ep);
                        }
                    }
                    if (this.locations == null) {
                        recordError("empty locations list");
                    }
                }
            } catch (Throwable e) {
                recordError("exception " + e.getClass().getName());
            }
        }
        // Set last, after the locations and any error have been stored.
        this.completed = true;
    }

    @Override
    protected final void onSendError(SendWorker.Request connection) {
        this.closing = true;
        recordError("failed to send");
        super.onSendError(connection);
    }

    // Keeps only the first error reported
    private void recordError(String errorText) {
        if (this.errorMessage == null) {
            this.errorMessage = errorText;
        }
    }

    public final String getErrorMessage() {
        return this.errorMessage;
    }

    @Nullable
    public final List<ProxyEndpoint> getLocations() {
        return this.locations;
    }
}
