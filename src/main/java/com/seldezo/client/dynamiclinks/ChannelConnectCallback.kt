/*
 * Handles the response to a channel-name lookup. It joins the received byte chunks, decodes them
 * as a UTF-8 JSON array, and connects the channel named by the first element's "channel" field. It
 * then reports the outcome as one Boolean on the shared BehaviorSubject.
 */
package com.seldezo.client.dynamiclinks

import app.chat.Log2
import app.connection.Network
import app.connection.TransferCallback
import app.core.ByteArrayUtils
import app.core2.ImageUtils
import com.seldezo.ui.SeldezoBaseApplication
import io.reactivex.rxjava3.subjects.BehaviorSubject
import org.json.JSONArray

class ChannelConnectCallback(private val resultSubject: BehaviorSubject<Boolean>) : TransferCallback {
	override fun onData(token: Network?, objects: Array<ByteArray>?) {
		var channelName: String? = null
		try {
			val body = objects?.let { ByteArrayUtils.concat(it) }
			val result = if (body != null) String(body, charset = Charsets.UTF_8) else null
			val channelList = JSONArray(result)
			if (channelList.length() > 0) {
				channelName = channelList.getJSONObject(0).getString("channel")
				if (!ImageUtils.isEmpty(channelName)) {
					Log2.logInfo("Processing channel connection: $channelName")
					SeldezoBaseApplication.connectChannel(channelName)
				}
			}
		} catch (ignored: Throwable) {
			resultSubject.onNext(false)
			return
		}

		// Anything thrown while decoding or parsing emits false instead. An empty array or blank
		// name still emits true without connecting; for example, "[]" gives true, and
		// [{"channel":"x"}] connects x and gives true.
		resultSubject.onNext(true)
	}

	override fun onError(token: Network?, errorCode: Int, errorMessage: String?) {
		resultSubject.onNext(false)
	}
}
