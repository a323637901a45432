/*
 * Sends the client's subscribe settings to the server: connection timeouts, a cookie, shift and
 * always-on options, and two entries taken from the store. One Request is queued at construction.
 * buildPayload encodes the command without a key under TLS or signs it with the session key
 * otherwise. onResponse only logs failures, since nothing here records success.
 */
package app.chat;

import androidx.annotation.NonNull;

import account.DefaultShiftRepository;
import app.connection.Connection;
import app.connection.MessageEncoder;
import app.connection.PacketParser;
import app.core2.AppState;
import app.core2.ImageUtils;
import app.crypto.Key;
import app.util2.Controller;
import app.util2.StringUtils;

import org.json.JSONObject;

public final class SettingsRequest extends SendWorker {
    public SettingsRequest(SessionManager client) {
        super(client);
        entries.add(new Request());
    }

    @Override
    protected int getTimeout() {
        return 10000;
    }

    @Override
    protected byte[] buildPayload(@NonNull Request request) {
        Connection connection = request.connection;
        if (connection != null) {
            if (this.request.getSession().isUseTls()) {
                return MessageEncoder.encodeUnsigned(
                    false,
                    buildSubscribeCommand(),
                    name,
                    connection.getKey(),
                    connection.getRemote(),
                    tag,
                    null,
                    null,
                    false
                );
            }
            Key key = this.request.getSession().getSession();
            if (key != null) {
                return MessageEncoder.encodeSigned(
                    false,
                    buildSubscribeCommand(),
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
            // Neither TLS nor a session key is available, so nothing is sent and the reason is
            // only logged.
            logFailure("can't encrypt data");
        } else {
            logFailure("can't create connection");
        }
        return null;
    }

    @Override
    protected void onResponse(Request request) {
        PacketParser packet = request.parser;
        if (packet == null || packet.getPacketType() != 0) {
            logFailure("invalid response");
            return;
        }
        try {
            JSONObject json = new JSONObject(packet.getBodyString());
            String error = json.optString("error", "");
            // A reply with an empty error needs no action; only a non-empty error is logged.
            if (!ImageUtils.isEmpty(error)) {
                logFailure(error);
            }
        } catch (Throwable ignored) {
            logFailure("invalid json");
        }
    }

    @Override
    protected void onReadError(Request request) {
        // Read and send errors set closing before the base handling runs and are not logged here.
        closing = true;
        super.onReadError(request);
    }

    @Override
    protected void onSendError(Request request) {
        closing = true;
        super.onSendError(request);
    }

    private void logFailure(String error) {
        Log2.logError("Failed to send settings (" + error + ")");
    }

    @Override
    protected Connection openConnection(Request request) {
        return createMessage(0);
    }

    private byte[] buildSubscribeCommand() {
        boolean available = this.request.isNetworkAvailable();
        boolean roamingEnabled = DefaultShiftRepository.INSTANCE.observeEnabled().getValue();
        boolean roamingActive = roamingEnabled && AppState.getConfig().getShiftEnabled().getValue();
        // The shift timeout is sent only when shift is enabled both in DefaultShiftRepository and
        // in the config; otherwise 0 is sent.
        int shiftTimeoutSec = roamingActive ? AppState.getConfig().shiftTimeoutSecondsEntry().getValue() : 0;

        // With the network available the ping timeout is used, otherwise the connect timeout.
        // 30000 is then added and integer division gives seconds, so a value of 15000 becomes 45.
        int timeoutMs = available ? NetworkConfig.getPingTimeout() : NetworkConfig.getConnectTimeout();
        timeoutMs += 30000;
        long timeoutSeconds = (timeoutMs / 1000);

        // The udp_timeout value is derived the same way from the receive or send timeout; for
        // example, 20000 gives 50.
        int heartbeatMs = available ? NetworkConfig.getReceiveTimeout() : NetworkConfig.getSendTimeout();
        heartbeatMs += 30000;
        long heartbeatSeconds = (heartbeatMs / 1000);

        Controller store = AppServices.getStore();
        boolean storeEnabled = store != null && store.isEnabled();
        // always_on is true only when a store exists, the store is enabled and the config entry is
        // on.
        boolean alwaysOnEnabled = storeEnabled && AppState.getConfig().alwaysOnEntry().getValue();
        // With no store, all four strings stay null before quoting.
        String title = store != null ? store.getLabel() : null;
        String description = store != null ? store.getHintText() : null;
        String signature = store != null ? store.getSummary() : null;
        String productId = store != null ? store.getDescription() : null;

        StringBuilder sb = new StringBuilder();
        sb.append('{');

        sb.append(JSONObject.quote("command")).append(':')
            .append(JSONObject.quote("subscribe")).append(',');

        sb.append(JSONObject.quote("timeout")).append(':')
            .append(timeoutSeconds).append(',');

        sb.append(JSONObject.quote("udp_timeout")).append(':')
            .append(heartbeatSeconds).append(',');

        // connection_cookie carries the request's user id, quoted so it forms valid JSON text.
        sb.append(JSONObject.quote("connection_cookie")).append(':')
            .append(JSONObject.quote(this.request.getUserId())).append(',');

        sb.append(JSONObject.quote("shift_timeout_sec")).append(':')
            .append(shiftTimeoutSec).append(',');

        sb.append(JSONObject.quote("always_on")).append(':')
            .append(alwaysOnEnabled).append(',');

        // The last two entries take both key and value from the store, pairing the label with the
        // hint text and the summary with the description.
        sb.append(JSONObject.quote(title)).append(':')
            .append(JSONObject.quote(description)).append(',');

        sb.append(JSONObject.quote(signature)).append(':')
            .append(JSONObject.quote(productId));

        sb.append('}');

        return StringUtils.toUtf8Bytes(sb.toString());
    }
}
