/*
 * Files abuse reports about users, channels, channel members or images by posting a JSON body over
 * HTTP, and reports the outcome through the subclass's onSuccess and onError hooks. Each public
 * report method passes a scheme constant to sendReport, and that constant decides which JSON
 * fields are filled and which endpoint gets the request. The session supplies the reporting
 * account id and, through its key pair, an optional signature header. Failures while building or
 * signing the request call onError before anything is sent; transfer results arrive through the
 * callback registered on the HTTP client.
 */
package app.chat;

import app.connection.HttpClient;
import app.connection.Network;
import app.connection.TransferCallback;
import app.core.DeviceInfo;
import app.core2.DeviceInfo2;
import app.crypto.Keyring;
import app.util2.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbuseReporter {
	protected abstract void onError(String error);
	protected abstract void onSuccess();

	public AbuseReporter(SessionManager sessionManager) {
		this.sessionManager = sessionManager;
	}

	public final void reportImage(String user, String channel, String imageID) {
		// Image reports always use the fixed reason "bad_image" and carry the user, the channel
		// and the image id.
		sendReport(REPORT_IMAGE, user, channel, "bad_image", imageID);
	}

	public final void reportUser(String user, String reason) {
		sendReport(REPORT_USER, user, null, reason, null);
	}

	public final void reportChannel(String channel, String reason) {
		sendReport(REPORT_CHANNEL, null, channel, reason, null);
	}

	public final void reportChannelUser(String user, String channel, String reason) {
		sendReport(REPORT_CHANNEL_USER, user, channel, reason, null);
	}

	private void sendReport(int scheme, final String user, String channel, final String reason, String imageID) {
		String url;
		byte[] data;

		try {
			SessionManager session = sessionManager;
			JSONObject r = new JSONObject();
			// Title and message are always sent as empty strings; the reason travels in "type".
			r.put("user", session.getAccountId());
			r.put("title", "");
			r.put("message", "");
			r.put("type", reason);
			r.put("language", DeviceInfo2.getLanguageCode());
			r.put("app", DeviceInfo.current.getPlatformName() + " " + DeviceInfo.getAppVersion());

			// REPORT_USER is the only scheme that sends no channel field.
			if (scheme == REPORT_CHANNEL || scheme == REPORT_CHANNEL_USER || scheme == REPORT_IMAGE) {
				r.put("channel", channel);
			}

			// REPORT_CHANNEL is the only scheme that sends no reported_user field.
			if (scheme == REPORT_USER || scheme == REPORT_CHANNEL_USER || scheme == REPORT_IMAGE) {
				r.put("reported_user", user);
			}

			if (scheme == REPORT_IMAGE) {
				r.put("image_id", imageID);
			}

			data = StringUtils.toUtf8Bytes(r.toString());
		} catch (JSONException ex) {
			// A JSON failure returns before any HTTP client is created, so onSuccess can't follow
			// it.
			onError("can't generate request (" + ex.getClass().getName() + "; " + ex.getMessage() + ")");
			return;
		}

		HttpClient http = new HttpClient();
		// All user-related schemes, image reports included, go to the abusive-user endpoint; only
		// REPORT_CHANNEL goes to abusive-channel.
		url = scheme == REPORT_USER || scheme == REPORT_CHANNEL_USER || scheme == REPORT_IMAGE
			? "https://reports.service.example/abusive-user"
			: "https://reports.service.example/abusive-channel";

		Keyring kr = SessionManager.getOrCreateKeyPair();
		if (kr != null) {
			// The Sign header is added only when a key pair exists and isLocked returns true;
			// otherwise the report goes unsigned, and a signing exception aborts it through
			// onError.
			if (kr.isLocked()) {
				try {
					http.setHeader("Sign", kr.getCredentials().toText(data));
				} catch (Exception ex) {
					onError("can't sign report request (" + ex.getClass().getName() + "; " + ex.getMessage() + ")");
					return;
				}
			}
		}

		http.register(new TransferCallback() {
			@Override
			public void onData(Network network, byte[][] combinedBuffer) {
				onSuccess();
			}

			@Override
			public void onError(Network network, int status, String text) {
				AbuseReporter.this.onError(text);
			}
		});

		http.sendAsync(url, data, "application/json", DeviceInfo.buildUserAgent(), false, true, null);
	}

	private final SessionManager sessionManager;

	/**
	 * These values only need to be distinct; they select the fields and the endpoint in
	 * sendReport.
	 */
	private static final int REPORT_USER = 10001;
	private static final int REPORT_CHANNEL = 10002;
	private static final int REPORT_CHANNEL_USER = 10003;
	private static final int REPORT_IMAGE = 10004;
}
