/*
 * Handles the reply to a scanned QR code. It decodes the data, parses it as a JSON array and opens
 * the channel named in the first element's "channel" field. In every other case it shows the
 * unknown-QR message on the capture activity.
 */
package com.seldezo.ui;

import org.json.JSONArray;

import app.chat.Log2;
import app.connection.Network;
import app.connection.TransferCallback;
import app.core.StringUtils;
import app.core2.AppState;

final class QrScanResultCallback implements TransferCallback {

	QrScanResultCallback(final QRCodeCaptureActivity activity, final Network network) {
		this.activity = activity;
		this.network = network;
	}

	@Override
	public final void onData(Network network, byte[][] data) {
		// Clears the registration on the network given at construction, not on the one passed to
		// this call, before any parsing.
		this.network.register(null);

		try {
			String json = StringUtils.decodeToString(data);
			JSONArray array = new JSONArray(json);
			if (array.length() > 0) {
				String name = array.getJSONObject(0).getString("channel");
				Log2.logInfo("(SCAN) Channel name " + name);
				QRCodeCaptureActivity.openChannel(this.activity, name);
				return;
			}
		} catch (Exception ignored) {

		}

		QRCodeCaptureActivity.showScanError(this.activity, AppState.getLanguageManager().lookupString("qr_capture_unknown_qr_code"));
	}

	@Override
	public final void onError(Network network, int errCode, String errMessage) {
		// Every error code shows the same unknown-QR message.
		QRCodeCaptureActivity.showScanError(this.activity, AppState.getLanguageManager().lookupString("qr_capture_unknown_qr_code"));
	}

	private final QRCodeCaptureActivity activity;
	private final Network network;
}
