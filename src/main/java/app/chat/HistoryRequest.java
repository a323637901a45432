/*
 * Downloads up to 300 history records for a contact, optionally bounded by start and stop times,
 * with a load_history command sent unsigned over TLS or signed with the session key. A type-0
 * reply without an error field is turned item by item into RecordInfo entries, decoding a hex
 * per-message key into a cipher. Every failure stores its text and marks the worker closing.
 */
package app.chat;

import androidx.annotation.NonNull;

import app.channel.Channel2;
import app.channel.ChatEntry;
import app.connection.Connection;
import app.connection.MessageEncoder;
import app.connection.PacketParser;
import app.contacts.model.Contact;
import app.core2.ArrayList2;
import app.core2.ImageUtils;
import app.crypto.Cipher;
import app.crypto.Key;
import app.crypto.Session;
import app.history2.RecordInfo;
import app.util2.SortedObjectList;
import app.util2.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/** Worker that downloads conversation history from the server. */
public final class HistoryRequest extends SendWorker {
	private final ArrayList2 messages = new ArrayList2();
	private final Contact contact;
	private final int limit;
	private final long startTime;
	private final long stopTime;
	private String error;
	private boolean historyLoaded;

	public HistoryRequest(SessionManager controller, Contact originalContact, long start, long stop) {
		super(controller);
		contact = originalContact;
		limit = 300;
		startTime = start;
		stopTime = stop;
		entries.add(new Request());
	}

	/**
	 * For a user contact bob with start 100 and no stop this gives
	 * {"command":"load_history","user":"bob","start":100,"limit":300}.
	 */
	private byte[] buildHistoryRequest() {
		StringBuilder json = new StringBuilder();
		json.append("{\"")
			.append("command").append("\":\"").append("load_history").append("\",\"");
		// isPrivate contacts go under channel, user-kind contacts under user, and any other
		// contact sends no name.
		if (contact.isPrivate()) {
			json.append("channel")
				.append("\":").append(JSONObject.quote(contact.getName())).append(",\"");
		} else if (contact.getKind() == ChatEntry.KIND_USER) {
			json.append("user")
				.append("\":").append(JSONObject.quote(contact.getName())).append(",\"");
		}
		// Zero or negative bounds are left out of the command.
		if (startTime > 0) {
			json.append("start")
				.append("\":").append(startTime).append(",\"");
		}
		if (stopTime > 0) {
			json.append("stop")
				.append("\":").append(stopTime).append(",\"");
		}
		// Every optional field ends with a comma and an opening quote, so limit always closes the
		// object.
		json.append("limit")
			.append("\":").append(limit)
			.append("}");
		return StringUtils.toUtf8Bytes(json.toString());
	}

	private void setError(String reason) {
		error = reason;
		closing = true;
	}

	@Override
	protected byte[] buildPayload(@NonNull Request request) {
		Connection connection = request.connection;
		// A missing connection or a missing signing key returns null without setting error.
		if (connection == null) {
			return null;
		}
		if (this.request.getSession().isUseTls()) {
			return MessageEncoder.encodeUnsigned(false, buildHistoryRequest(), name, connection.getKey(), connection.getRemote(), tag, null, null, false);
		} else {
			Key tokenKey = this.request.getSession().getSession();
			if (tokenKey == null) {
				return null;
			}
			return MessageEncoder.encodeSigned(false, buildHistoryRequest(), name, connection.getKey(), connection.getRemote(), tag, null, null, tokenKey, false);
		}
	}

	@Override
	protected void onResponse(Request request) {
		PacketParser parser = request.parser;
		if (parser == null || parser.getPacketType() != 0) {
			setError("unknown response");
			return;
		}
		try {
			JSONObject json = new JSONObject(parser.getBodyString());
			String s = json.optString("error", "");
			if (!ImageUtils.isEmpty(s)) {
				setError(s);
				return;
			}
			// A missing messages array or required field (ts, sender, type, rid) throws and is
			// recorded by the catch below.
			JSONArray data = json.getJSONArray("messages");
			for (int i = 0; i < data.length(); ++i) {
				JSONObject item = data.getJSONObject(i);
				// ts arrives in seconds and is stored in milliseconds, e.g. 12 becomes 12000.
				long timestamp = item.getLong("ts") * 1000;
				String sender = item.getString("sender");
				String messageType = item.getString("type");
				String codecName = item.optString("codec");
				byte[] codecData = Crypto.getSession().toBytes(item.optString("codec_header"));
				int duration = item.optInt("duration");
				Cipher cipher = null;
				String key = item.optString("mkey");
				if (!ImageUtils.isEmpty(key)) {
					Session session = Crypto.getSession();
					byte[] keyBytes = null;
					// Only a non-empty all-hex key is decoded; otherwise keyBytes stays null and
					// is still passed to createCipher.
					if (key != null && key.length() > 0 && StringUtils.isHex(key, 0, key.length())) {
						// Decode the hexadecimal key into bytes
						int length = key.length();
						keyBytes = new byte[length / 2];
						// Each pair of hex digits forms one byte, with the first digit shifted
						// left 4: 0a1f gives 0*16+10=10 and 1*16+15=31.
						for (int pos = 0; pos < length; pos += 2) {
							int high = Character.digit(key.charAt(pos), 16) << 4;
							keyBytes[pos / 2] = (byte) (Character.digit(key.charAt(pos + 1), 16) + high);
						}
					}
					cipher = session.createCipher(keyBytes);
				}
				String image = item.optString("media");
				String text = item.optString("text");
				String altImage = item.optString("ct");
				String streamName = item.optString("s");
				long lastTalkingTime = item.optLong("tts");
				String imageId = item.optString("media_thumb");
				long recordId = item.getLong("rid");
				// Channel contacts read level (default 1) and recipients (default 0); other
				// contacts use 0 and 1.
				int channelMemberLevel = contact instanceof Channel2 ? item.optInt("level", 1) : 0;
				int onlineUsers = contact instanceof Channel2 ? item.optInt("recipients") : 1;
				messages.add(new RecordInfo(
					timestamp,
					sender,
					null,
					messageType,
					codecName,
					codecData,
					duration,
					-1,
					cipher,
					image,
					text,
					altImage,
					streamName,
					lastTalkingTime,
					imageId,
					recordId,
					channelMemberLevel,
					onlineUsers,
					-1L));
			}
			// Set only after every item parsed; an exception midway leaves the earlier items in
			// messages but records an error instead.
			historyLoaded = true;
			completed = true;
		} catch (Throwable ex) {
			setError(ex.getClass().getName() + "; " + ex.getMessage());
		}
	}	

	@Override
	protected Connection openConnection(Request request) {
		return createMessage(0);
	}

	@Override
	protected int getTimeout() {
		return 60000;
	}

	/**
	 * These three error handlers only record the error and set closing; none calls the superclass
	 * handler.
	 */
	@Override
	protected void onConnectError(Request request) {
		setError("connect error");
	}

	@Override
	protected void onReadError(Request request) {
		setError("read error");
	}

	@Override
	protected void onSendError(Request request) {
		setError("send error");
	}

	/** Returns any error that occurred. */
	public final String getError() {
		return error;
	}

	/** Returns messages contained in the response. */
	public final SortedObjectList getMessages() {
		return messages;
	}

	/** Returns {@code true} if the server response with the history was processed. */
	public final boolean isHistoryLoaded() {
		return historyLoaded;
	}
}
