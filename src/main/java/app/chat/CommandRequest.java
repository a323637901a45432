/*
 * Holds one fixed payload for a single untargeted request and encodes it onto the connection the
 * base worker opens, with a five-second timeout. Either a response or read readiness marks it
 * completed, while read and send errors mark it closing before the base handling runs.
 */
package app.chat;

import androidx.annotation.NonNull;

import app.connection.Connection;
import app.connection.MessageEncoder;
import app.util2.StringUtils;

public class CommandRequest extends SendWorker {
	// Sends a single JSON command over a message connection

	CommandRequest(SessionManager session, byte[] command) {
		super(session);
		data = command;
		Request request = new Request();
		request.target = null;
		entries.add(request);
	}

	CommandRequest(SessionManager session, String jsonCommand) {
		// The command text is placed between quotes without escaping, so "sleep" yields
		// {"command":"sleep"}; the text must need no JSON escapes.
		this(session, StringUtils.toUtf8Bytes("{\"command\":\"" + jsonCommand + "\"}"));
	}

	@Override
	protected final Connection openConnection(Request request) {
		return createMessage(0);
	}

	@Override
	protected final byte[] buildPayload(@NonNull Request request) {
		Connection conn = request.connection;
		if (conn != null) {
			// The encoder's mark flag is true exactly when the session does not use TLS.
			boolean mark = !this.request.getSession().isUseTls();
			return MessageEncoder.encodeWithOptions(false, data, name, conn.getKey(), conn.getRemote(), mark, tag, null, null, null, null, false);
		}
		// Without a connection no payload is produced.
		return null;
	}

	@Override
	protected final int getTimeout() {
		return 5000;
	}

	@Override
	protected void onResponse(Request request) {
		completed = true;
	}

	@Override
	protected void onReadReady(Request request) {
		completed = true;
	}

    @Override
	protected void onReadError(Request request) {
        closing = true;
        super.onReadError(request);
	}

    @Override
    protected void onSendError(Request request) {
		closing = true;
		super.onSendError(request);
    }

    private byte[] data;
}
