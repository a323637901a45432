/*
 * Sends the fixed command {"command":"unsubscribe"} for a contact name and channel id in a single
 * request entry. Completion comes when the reply becomes readable or any response arrives, and the
 * reply is never inspected. Failures are only logged with a fixed prefix, and read and send errors
 * also mark the worker closing.
 */
package app.chat;

import androidx.annotation.NonNull;

import app.connection.Connection;
import app.connection.MessageEncoder;
import app.crypto.Key;
import app.util2.StringUtils;

/** Worker that unsubscribes from status updates. */
public final class UnsubscribeRequest extends SendWorker {
	public UnsubscribeRequest(SessionManager controller, String contactName, String channelId) {
		super(controller);
		name = contactName;
		tag = channelId;
		Request entry = new Request();
		// The entry's target is set to null; no method in this class reads it.
		entry.target = null;
		entries.add(entry);
	}

	@Override
	protected byte[] buildPayload(@NonNull Request request) {
		Connection connection = request.connection;
		if (connection != null) {
			// TLS sessions send the body unsigned; otherwise it is signed with the session key,
			// and a missing key only logs and yields null.
			if (this.request.getSession().isUseTls()) {
				return MessageEncoder.encodeUnsigned(false, StringUtils.toUtf8Bytes("{\"command\":\"unsubscribe\"}"), name, connection.getKey(), connection.getRemote(), tag, null, null, false);
			} else {
				Key tokenKey = this.request.getSession().getSession();
				if (tokenKey != null) {
					return MessageEncoder.encodeSigned(false, StringUtils.toUtf8Bytes("{\"command\":\"unsubscribe\"}"), name, connection.getKey(), connection.getRemote(), tag, null, null, tokenKey, false);
				}
				logError("can't encrypt data");
				return null;
			}
		}
		logError("can't create connection");
		return null;
	}

	@Override
	protected void onReadError(Request request) {
		// Read and send errors set closing and log before the superclass handler runs.
		closing = true;
		logError("read error");
		super.onReadError(request);
	}

	@Override
	protected void onReadReady(Request request) {
		// Completes as soon as the reply is readable, marking both the entry and the worker done
		// without parsing.
		request.complete = true;
		completed = true;
	}

	@Override
	protected void onSendError(Request request) {
		closing = true;
		logError("send error");
		super.onSendError(request);
	}
	
	private void logError(String reason) {
		Log2.logError("Failed to unsubscribe from statuses (" + reason + ")");
	}

	@Override
	protected Connection openConnection(Request request) {
		return createMessage(0);
	}

	@Override
	protected int getTimeout() {
		return 5000;
	}

	@Override
	protected void onResponse(Request request) {
		// Any response, whatever its content, also completes the worker.
		completed = true;
	}
}
