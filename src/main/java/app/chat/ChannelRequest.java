/*
 * Abstract base for a send worker with a single request whose action body comes from the subclass.
 * buildPayload wraps that body into a packet for the request's connection. When the session uses
 * TLS the packet is encoded unsigned; otherwise it is signed with the session key, and a missing
 * connection or key yields null. tryConnect stamps a start time, and the response and error
 * handlers report a latency sample to the connection quality monitor. Errors are kept as text for
 * getErrorText.
 */
package app.chat;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import app.connection.Connection;
import app.connection.ConnectionQualityMonitor;
import app.connection.MessageEncoder;
import app.connection.PacketParser;
import app.core2.ImageUtils;
import app.crypto.Key;

import org.json.JSONObject;

public abstract class ChannelRequest extends SendWorker {

    /**
     * Subclass hook that supplies the raw action body, which the connection-level buildPayload
     * below encodes into the packet.
     */
    protected abstract byte[] buildPayload();

    protected ChannelRequest(SessionManager owner) {
        super(owner);
        // Exactly one Request is queued, so this worker makes a single attempt.
        Request request = new Request();
        entries.add(request);
    }

    public final String getErrorText() {
        return errorText;
    }

    public final boolean isServerRefused() {
        return serverRefused;
    }

    @Override
    protected final Connection openConnection(Request request) {
        return createMessage(0);
    }

    @Override
    protected final byte[] buildPayload(@NonNull Request request) {
        Key encryptionKey;
        Connection connection = request.connection;
        if (connection != null) {
            // The TLS path returns before the session-key check, so it never fails for a missing
            // key.
            if (this.request.getSession().isUseTls()) {
                String packetName = name;
                byte[] actionBody = buildPayload();
                byte[] upload = MessageEncoder.encodeUnsigned(false, actionBody, packetName, connection.getKey(), connection.getRemote(), tag, null, null, false);
                return upload;
            }

            encryptionKey = this.request.getSession().getSession();
            if (encryptionKey == null) {
                // The second assignment overwrites the first, so callers see "can't create packet"
                // here and in the missing-connection branch.
                errorText = "can't encrypt data";
                errorText = "can't create packet";
                return null;
            }

        } else {
            errorText = "can't create connection";
            errorText = "can't create packet";
            return null;
        }

        String packetName = name;
        byte[] actionBody = buildPayload();
        byte[] payload = MessageEncoder.encodeSigned(false, actionBody, packetName, connection.getKey(), connection.getRemote(), tag, null, null, encryptionKey, false);
        return payload;
    }

    @Override
    protected final Connection tryConnect(Request request) {
        // The timestamp is taken before connecting, so the reported latency covers connect, send
        // and response.
        startTime = SystemClock.elapsedRealtime();
        return super.tryConnect(request);
    }

    @Override
    protected final void onResponse(Request request) {
        reportLatency(true);
        PacketParser parser = request.parser;
        // failed is cleared first and set back to true only on the error paths that reach the end
        // of this method.
        request.failed = false;
        if (parser == null || parser.getPacketType() != 0) {
            errorText = "unrecognized response";
        } else {
            try {
                JSONObject body = new JSONObject(parser.getBodyString());
                String error = body.optString("error", "");
                // An empty or missing "error" field sets serverRefused and returns early, leaving
                // closing unchanged and failed false.
                if (ImageUtils.isEmpty(error)) {
                    serverRefused = true;
                    return;
                }
                errorText = error;
            } catch (Throwable t) {
                // A JSON parse failure is recorded as "ClassName; message".
                errorText = t.getClass().getName() + "; " + t.getMessage();
            }
        }

        closing = true;
        request.failed = true;
    }

    @Override
    protected final void onReadError(Request request) {
        reportLatency(false);
        closing = true;
        request.failed = true;
        errorText = "read error";
        super.onReadError(request);
    }

    private long startTime;
    private String errorText;
    private boolean serverRefused;

    @Override
    protected final void onSendError(Request request) {
        reportLatency(false);
        closing = true;
        request.failed = true;
        errorText = "send error";
        super.onSendError(request);
    }

    /**
     * Sends one sample per outcome, or nothing when there is no monitor. Success reports elapsed
     * milliseconds since tryConnect (start 1000, now 1350 gives 350), and failure reports -1.
     */
    private void reportLatency(boolean success) {
        ConnectionQualityMonitor sessionStore = this.request.getSessionStore();
        if (sessionStore == null) {
            return;
        }

        int latency = -1;
        boolean endToEnd = success;
        if (endToEnd) {
            latency = (int)(SystemClock.elapsedRealtime() - startTime);
        }
        sessionStore.onDelaySample(latency);
    }

    @Override
    protected final int getTimeout() {
        return 5000;
    }
}
