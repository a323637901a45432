/*
 * Parses a channel-name lookup reply as a JSON array and passes the first object's "key" to the
 * callback, or null otherwise. Both paths first unregister this listener from its client.
 */
package com.seldezo.client.dynamiclinks

import app.connection.Network
import app.connection.TransferCallback
import app.core.ByteArrayUtils
import org.json.JSONArray

internal class ChannelNameResponseListener (
    private val request: Network,
    private val callback: (String?) -> Unit
): TransferCallback {
    override fun onData(request: Network?, data: Array<ByteArray>?) {
        this.request.register(null)
        try {
            val response = data?.let { ByteArrayUtils.concat(it) }?.let {
                String(it)
            }
            val jsonArray = JSONArray(response)
            jsonArray.optJSONObject(0)?.let { jsonObject ->
                val key = jsonObject.optString("key")
                if (!key.isNullOrEmpty()) {
                    callback.invoke(key)
                    return
                }
            }
        } catch (t: Throwable) {
            // do nothing
        }
        // Reached on any exception, an empty array or a blank key, so the callback receives null.
        onError(request, 0, "")
    }

    override fun onError(request: Network?, code: Int, message: String?) {
        this.request.register(null)
        callback.invoke(null)
    }
}
