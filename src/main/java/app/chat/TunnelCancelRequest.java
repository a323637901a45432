/*
 * Sends a message_cancel command for one tunnel to a single proxy endpoint. The constructor queues
 * one Request for that endpoint. The overridden hooks open the connection, build the payload and
 * log either success or each kind of failure, naming the tunnel id, entry and endpoint.
 */
package app.chat;

import app.channel.ChatEntry;
import app.connection.Connection;
import app.connection.MessageEncoder;
import app.connection.PacketParser;
import app.ui.ProxyEndpoint;
import app.util2.StringUtils;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * A background task that sends the cancel request for a tunnel establishing.
 */
public final class TunnelCancelRequest extends SendWorker
{
	private final int tunnelId;
	private final boolean secure;
	private final ChatEntry conversation;
	/**
	 * Set only by a success status; onResponse logs a failure while it is false.
	 */
	private boolean sent;

	public TunnelCancelRequest(SessionManager caller, ChatEntry contact,
		ProxyEndpoint node, final boolean tls, final int cmd_id) {
		super(caller);
		conversation = contact;
		tunnelId = cmd_id;
		secure = tls;
		final Request client = new Request();
		client.target = node;
		entries.add(client);
	}

	@Override
	protected final byte[] buildPayload(@NonNull Request entry)
	{
		// No payload is produced without both an entry and an open connection.
		if (conversation != null)
		{
			Connection conn = entry.connection;
			if (conn != null)
				return MessageEncoder.encodeWithOptions(false, StringUtils.toUtf8Bytes(
					"{\"command\":\"message_cancel\"}"), name, conn.getKey(), conn.getRemote(),
					true, tag, request.getCurrentChannelName(), null, null, null, false);
		}
		return null;
	}

	@Override protected int getTimeout() {return 5000;}

	@Override
	protected final Connection openConnection(Request entry)
	{
		// The connection kind passed to createMessage depends on the tls flag.
		return createMessage(secure ? 3 : 2);
	}

	@Override
	protected final void onResponse(Request entry)
	{
		JSONObject response = null;
		// The logged reason narrows as parsing proceeds: invalid response without a type-0 packet,
		// invalid json if parsing throws, then the response's own error field, which is empty when
		// absent.
		String error = "invalid response";
		PacketParser parser = entry.parser;
		if (parser != null && parser.getPacketType() == 0)
		{
			error = "invalid json";
			try
			{
				response = new JSONObject(parser.getBodyString());
				// A missing status reads as an empty string and counts as failure.
				if (response.optString("status").equalsIgnoreCase("success"))
				{
					sent = true;
					Log2.logInfo("Sent tunnel cancel [" + tunnelId
						+ "] to " + conversation + " (" + entry.target + ")");
					error = "unknown";
				}
				else error = response.optString("error", "");
			}
			catch (Throwable ignored) {}
		}

		if (!sent)
			Log2.logError("Failed to send tunnel cancel [" + tunnelId
				+ "] to " + conversation + " (" + entry.target + ", " + error + ")");
	}

	@Override
	protected final void onReadError(Request entry)
	{
		Log2.logError("Failed to send tunnel cancel [" + tunnelId
			+ "] to " + conversation + " (" + entry.target + ", read error)");
		super.onReadError(entry);
	}

	@Override
	protected final void onSendError(Request entry)
	{
		Log2.logError("Failed to send tunnel cancel [" + tunnelId
			+ "] to " + conversation + " (" + entry.target + ", send error)");
		super.onSendError(entry);
	}
}
