/*
 * Sends a sleep or wake command, times its round trip and feeds the delay to the session's
 * connection quality monitor. Timing starts when a connection is attempted. A type-0 response with
 * no error text completes the request and reports the elapsed milliseconds, while read or send
 * failures report -1. Every failure records an error and marks the worker closing.
 */
package app.chat;

import android.os.SystemClock;

import app.connection.Connection;
import app.connection.ConnectionQualityMonitor;
import app.connection.PacketParser;

import org.json.JSONObject;

public final class SleepWakeRequest extends CommandRequest {

    public SleepWakeRequest(SessionManager sessionManager, boolean sleep) {
        // Sends the bare command "sleep" when sleep is true and "wake" otherwise.
        super(sessionManager, sleep ? "sleep" : "wake");
    }

	@Override
	protected final Connection tryConnect(Request request) {
        // The start time is taken here, so the sample covers connecting, sending and waiting for
        // the reply.
        startTime = SystemClock.elapsedRealtime();
		return super.tryConnect(request);
	}

	@Override
	protected final void onResponse(Request request) {
        PacketParser parser = request.parser;
        if (parser != null && parser.getPacketType() == 0) {
            try {
                String str = new JSONObject(parser.getBodyString()).optString("error", "");
                // Errors from the response body, from JSON parsing or from an unexpected packet
                // type record the error but send no delay sample.
                if (str.length() == 0) {
					completed = true;
					reportDuration(true);
				} else {
                    setError(str);
                }
            } catch (Throwable th) {
                setError(th.getClass().getName() + "; " + th.getMessage());
            }
        } else {
			setError("unknown response");
		}
	}

	@Override
	protected final void onReadReady(Request request) {
		// Completion is set only by a successful response
	}

	@Override
	protected final void onReadError(Request request) {
		setError("read error");
		reportDuration(false);
        super.onReadError(request);
	}

	@Override
	protected final void onSendError(Request request) {
		setError("send error");
		reportDuration(false);
        super.onSendError(request);
	}

	/**
	 * For example, a start at 1000 ms and a response at 1250 ms of elapsed time report 250;
	 * failures report -1, and nothing is reported without a session store.
	 */
	private void reportDuration(boolean success) {
		ConnectionQualityMonitor sessionStore = this.request.getSessionStore();
		if (sessionStore != null) {
            sessionStore.onDelaySample(success ? (int) (SystemClock.elapsedRealtime() - startTime) : -1);
		}
	}

	/**
	 * Each call overwrites any earlier error, so the last failure is the one kept.
	 */
	private void setError(String error) {
		this.error = error;
		closing = true;
	}

	public final String getError() {
		return error;
	}

	private String error;
    private long startTime;
}
