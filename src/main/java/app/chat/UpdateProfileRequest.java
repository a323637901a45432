/*
 * Sends an update_profile command for a user or channel profile. It either asks to delete the
 * picture or appends picture and thumbnail bytes after the JSON, described by offset and size. The
 * body is built once in the constructor and goes over the secondary network core on a plain TCP
 * connection to the default server. A request entry exists only when the session has a current
 * node. A type-0 reply with an empty error field yields a parsed profile passed to updateProfiles;
 * every failure sets closing and keeps the first error.
 */
package app.chat;

import androidx.annotation.NonNull;

import app.avatar.StoredItem;
import app.connection.Connection;
import app.connection.MessageEncoder;
import app.connection.PacketParser;
import app.connection.TcpConnection;
import app.crypto.Key;
import app.profile2.ChannelSettings;
import app.profile2.Peer;
import app.profile2.UserProfile;
import app.core2.ImageUtils;
import app.ui.AppGlobals;
import app.ui.ProxyEndpoint;
import app.util2.StringUtils;

import java.util.ArrayList;

import org.json.JSONObject;

/** Worker class that updates a user or channel profile. */
public final class UpdateProfileRequest extends SendWorker {
	/** Profile update callback handler. */
	public interface Listener {
		/** Server accepted contact profile. */
		void onProfileUpdated(StoredItem profile);
		
		/** Server failed to accept contact profile. */
		void onProfileUpdateFailed();
	}
	
	private final Peer profile;
	/**
	 * JSON bytes followed by the picture and then the thumbnail; if building threw before
	 * allocation it stays null, and buildPayload then logs and returns null.
	 */
	private byte[] data;
	/**
	 * Length of the JSON prefix within data, excluding the image bytes; passed to encodeKeyed.
	 */
	private int dataLength;
	private String error;
	/**
	 * Set only for channel profiles; a non-null value selects channel parsing in onResponse.
	 */
	private String contactName;

	/**
	 * Constructor.
	 * @param controller
	 *     Parent.
	 * @param packet
	 *     Profile to update.
	 * @param picture
	 *     Picture file data.
	 * @param thumbnail
	 *     Thumbnail file data.
	 * @param removePicture
	 *     Create a remove picture request.
	 */
	public UpdateProfileRequest(SessionManager controller, StoredItem packet, byte[] picture, byte[] thumbnail, boolean removePicture) {
		super(controller, NetworkCore.SecondaryNetworkCore.getInstance());
		byte[] payloadData = null;
		try {
			JSONObject payload = new JSONObject();
			payload.put("command", "update_profile");
			payload.put("profile", packet.toJsonSummary());
			// Offsets are relative to the end of the JSON: a 100-byte picture and a 20-byte
			// thumbnail give picture offset 0 size 100, thumbnail offset 100 size 20, and 120
			// bytes after the JSON.
			int payloadLength = 0;
			if (removePicture) {
				payload.put("delete_picture", true);
			} else if (picture != null && thumbnail != null) {
				JSONObject imageDefinition = new JSONObject();
				imageDefinition.put("offset", payloadLength);
				imageDefinition.put("size", picture.length);
				imageDefinition.put("type", "image/jpeg");
				payload.put("picture", imageDefinition);
				payloadLength += picture.length;
				imageDefinition = new JSONObject();
				imageDefinition.put("offset", payloadLength);
				imageDefinition.put("size", thumbnail.length);
				imageDefinition.put("type", "image/jpeg");
				payload.put("picture_thumb", imageDefinition);
				payloadLength += thumbnail.length;
			}
			payloadData = StringUtils.toUtf8Bytes(payload.toString());
			dataLength = payloadData.length;
			// E.g. 300 bytes of JSON plus those 120 image bytes give a 420-byte array with the
			// picture at 300 and the thumbnail at 400.
			data = new byte[dataLength + payloadLength];
			System.arraycopy(payloadData, 0, data, 0, payloadData.length);
			int offset = dataLength;
			// Same condition as the JSON branch, so image bytes are copied only when they were
			// described.
			if (!removePicture && picture != null && thumbnail != null) {
				System.arraycopy(picture, 0, data, offset, picture.length);
				offset += picture.length;
				System.arraycopy(thumbnail, 0, data, offset, thumbnail.length);
			}
		} catch (Throwable ignored) {
		}
		if (packet instanceof ChannelSettings) {
			contactName = packet.getName();
			// A fresh, empty profile of the matching type; onResponse passes it to copyFrom on the
			// parsed profile.
			profile = new ChannelSettings();
		} else {
			profile = new UserProfile();
		}
		// Without a current node no request entry is added; with one, the entry targets the
		// default server but takes the node's enabled flag and description.
		ProxyEndpoint wpp = this.request.getSession().copyCurrentNode();
		if (wpp != null) {
			entries.add(new Request(new ProxyEndpoint(AppGlobals.getActiveConfig().getDefaultServer(), wpp.isEnabled(), wpp.getDescription())));
		}
	}

	private void setError(String value) {
		if (ImageUtils.isEmpty(error)) {
			error = value;
		}
	}

	@Override
	protected byte[] buildPayload(@NonNull Request request) {
		Connection connection = request.connection;
		if (connection == null || data == null) {
			Log2.logError("Can't set profile data (can't create connection)");
			return null;
		}
		// An enabled target calls encodeKeyed without a key; otherwise the session key is
		// required, and its absence fails the payload.
		if (request.target.isEnabled()) {
			return MessageEncoder.encodeKeyed(true, data, name, connection.getKey(), connection.getRemote(), tag, null, dataLength, "j+", null, null);
		} else {
			Key key = this.request.getSession().getSession();
			if (key != null) {
				return MessageEncoder.encodeKeyed(true, data, name, connection.getKey(), connection.getRemote(), tag, null, dataLength, "j+", null, key);
			} else {
				Log2.logError("Can't set profile data (can't encrypt data)");
				return null;
			}
		}
	}

	@Override
	protected void onConnectError(Request request) {
		closing = true;
		setError("failed to connect");
		super.onConnectError(request);
	}

	@Override
	protected void onResponse(Request request) {
		PacketParser parser = request.parser;
		if (parser == null || parser.getPacketType() != 0) {
			closing = true;
			// Includes the body text when a parser exists, else empty brackets.
			setError("invalid response [" + (parser != null ? parser.getBodyString() : "") + "]");
			return;
		}
		try {
			JSONObject json = new JSONObject(parser.getBodyString());
			String s = json.optString("error", "");
			// An empty error field means success; a parser returning null passes nothing on and
			// records no error, so isSuccessful stays true.
			if (s.length() == 0) {
				ArrayList<Peer> profiles = new ArrayList<>();
				if (contactName != null) {
					ChannelSettings channelSettings = ChannelSettings.fromJson(json.getJSONObject("profile"));
					if (channelSettings != null) {
						channelSettings.setTitle(contactName);
						channelSettings.copyFrom(profile);
						profiles.add(channelSettings);
					}
				} else {
					UserProfile userProfile = UserProfile.fromJson(json.getJSONObject("profile"));
					if (userProfile != null) {
						// User profiles take this worker's name as title, channel ones the stored
						// contactName.
						userProfile.setTitle(name);
						userProfile.copyFrom(profile);
						profiles.add(userProfile);
					}
				}
				if (!profiles.isEmpty()) {
					this.request.updateProfiles(profiles, null, false, this.label);
				}
			} else {
				closing = true;
				setError("server error [" + s + "]");
			}
		} catch (Throwable ex) {
			closing = true;
			setError("invalid json [" + parser.getBodyString() + "]");
		}
	}

	@Override
	protected void onReadError(Request request) {
		closing = true;
		setError("failed to receive response");
		super.onReadError(request);
	}

	@Override
	protected void onSendError(Request request) {
		closing = true;
		setError("failed to send request");
		super.onSendError(request);
	}

	@Override
	protected Connection openConnection(Request request) {
		// Plain TcpConnection, unlike the createMessage(0) used by the other requests here.
		return new TcpConnection();
	}

	@Override
	protected int getTimeout() {
		// 600000, the longest timeout among these requests.
		return 600000;
	}

	/** Returns error message if {@code isSuccessful} is {@code false}. */
	public final String getError() {
		return error;
	}

	/** Returns the profile object of this request. */
	public final Peer getProfile() {
		return profile;
	}

	/** Returns {@code true} if profile was updated. */
	public final boolean isSuccessful() {
		// Every failure path in this class sets closing before recording an error, so this is
		// false whenever an error was set here.
		return !closing;
	}
}
