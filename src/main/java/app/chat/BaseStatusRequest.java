/*
 * Sends a JSON command built by a subclass and keeps either the parsed reply or an error text.
 * tryConnect stamps a start time. buildPayload wraps the subclass bytes, unsigned when the session
 * uses TLS and signed with the session key otherwise. onResponse accepts a type-0 packet whose
 * JSON has no error field. Success and failure paths each report a delay sample to the connection
 * quality monitor, with -1 standing for a failure.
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

/** Base class for simple JSON requests to the server. */
public abstract class BaseStatusRequest extends SendWorker {
    /**
     * Latest failure text; each failure path overwrites it, so only the last one is kept.
     */
    private String error;
    private long startTime;
    /**
     * Holds the reply only when it parsed and had no error field; stays null on any failure.
     */
    private JSONObject response;

    protected BaseStatusRequest(SessionManager controller) {
        super(controller);
        entries.add(new Request());
    }

    protected abstract byte[] buildPayload();

    /**
     * Success reports the milliseconds since tryConnect stamped startTime, e.g. a start of 1000
     * and a finish of 1250 give 250; failures report -1. Nothing happens when no monitor is
     * available.
     */
    private void recordDuration(boolean success) {
        ConnectionQualityMonitor monitor = this.request.getConnectionQualityMonitor();
        if (monitor == null) {
            return;
        }
        int duration = -1;
        if (success) {
            duration = (int) (SystemClock.elapsedRealtime() - startTime);
        }
        monitor.onDelaySample(duration);
    }

    @Override
    protected final Connection tryConnect(Request request) {
        // Stamped before connecting, so the sample spans connect, send and reply together.
        startTime = SystemClock.elapsedRealtime();
        return super.tryConnect(request);
    }

    @Override
    protected final byte[] buildPayload(@NonNull Request request) {
        Connection connection = request.connection;
        if (connection != null) {
            // TLS sessions send the body unsigned; otherwise the session key signs it, and without
            // that key the payload is null.
            if (this.request.getSession().isUseTls()) {
                return MessageEncoder.encodeUnsigned(false, buildPayload(), name, connection.getKey(), connection.getRemote(), tag, null, null, false);
            } else {
                Key tokenKey = this.request.getSession().getSession();
                if (tokenKey != null) {
                    return MessageEncoder.encodeSigned(false, buildPayload(), name, connection.getKey(), connection.getRemote(), tag, null, null, tokenKey, false);
                } else {
                    error = "can't encrypt data";
                    return null;
                }
            }
        }
        // Reached only when the request has no connection.
        error = "can't create connection";
        return null;
    }

    @Override
    protected final void onResponse(Request request) {
        recordDuration(true);
        // Cleared first; each failure path below sets it back to true.
        request.failed = false;
        PacketParser parser = request.parser;
        if (parser != null && parser.getPacketType() == 0) {
            try {
                JSONObject json = new JSONObject(parser.getBodyString());
                String s = json.optString("error", "");
                // An absent or empty error field counts as success: the JSON is kept and the
                // method returns before closing is set.
                if (ImageUtils.isEmpty(s)) {
                    response = json;
                    return;
                } else {
                    error = s;
                }
            } catch (Throwable ex) {
                // Parse failures store the exception class name and message, joined by a
                // semicolon.
                error = ex.getClass().getName() + "; " + ex.getMessage();
            }
        } else {
            error = "unrecognized response";
        }
        // Every failure branch above falls through to here, marking the worker closing and the
        // request failed.
        closing = true;
        request.failed = true;
    }

    @Override
    protected final Connection openConnection(Request request) {
        return createMessage(0);
    }

    @Override
    protected final void onReadError(Request request) {
        recordDuration(false);
        // Only read errors set closing here; onSendError does not set it.
        closing = true;
        error = "read error";
        super.onReadError(request);
    }

    @Override
    protected final void onSendError(Request request) {
        recordDuration(false);
        error = "send error";
        super.onSendError(request);
    }

    @Override
    protected final int getTimeout() {
        return 5000;
    }

    /** Returns error description or {@code null}. */
    public final String getError() {
        return error;
    }

    /** Returns server JSON response. */
    public final JSONObject getResponse() {
        return response;
    }
}
