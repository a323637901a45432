/*
 * Receives the upsell content download, stores the parsed JSON in the owning UpsellManager and
 * then starts one download for each image the content names. Every path through the outer onData
 * and onError calls UpsellManager.setRemoteContent, either with the parsed object or with null, so
 * the manager's remote loading flag is cleared whatever the outcome. Each image arrives through
 * its own ImageCallback, which Base64-encodes the bytes and hands them to
 * UpsellManager.putImageData under the image name.
 */
package app.core2

import android.os.SystemClock
import app.connection.HttpClient
import app.connection.Network
import app.connection.TransferCallback
import app.core.ByteArrayUtils
import events.Event
import app.ui.AccountSettings
import app.ui.AppGlobals
import org.json.JSONObject

/**
 * A callback that receives the upsell content and starts loading its images
 */
internal class ContentCallback(
        private val startTime: Long,
        private val upsellManager: UpsellManager,
        private val customization: AccountSettings
) : TransferCallback {

    /**
     * Downloads one image. Its startTime is taken when the request is created, so the logged times
     * cover only that image.
     */
    class ImageCallback(
            private val startTime: Long,
            private val upsellManager: UpsellManager,
            private val imageName: String
    ) : TransferCallback {

        override fun onData(network: Network?, data: Array<ByteArray>?) {
            // A null payload counts as a failure and is only logged; nothing is stored, so
            // loadImage later finds no cached entry for this name.
            if (data == null) {
                val elapsed = SystemClock.elapsedRealtime() - startTime
                AppGlobals.logSink.info("(UPSELL) Failed to receive image data in $elapsed ms")
                return
            }

            try {
                // The chunks are joined into one array and stored as a Base64 string with default
                // flags, the form loadImage decodes back.
                val imageData = ByteArrayUtils.concat(data)!!
                val encoded = android.util.Base64.encodeToString(imageData, 0, imageData.size, 0)
                // Any failure here, including a null result from concat, just drops the image.
                UpsellManager.putImageData(upsellManager, imageName, encoded)
            } catch (_: Throwable) {
                // Just don't save the data
            }
        }

        override fun onError(network: Network?, errorCode: Int, errorText: String?) {
            val elapsed = SystemClock.elapsedRealtime() - startTime
            AppGlobals.logSink.info("(UPSELL) Failed to receive image data in $elapsed ms ($errorCode; $errorText)")
        }
    }

    override fun onData(network: Network?, data: Array<ByteArray>?) {
        // Null data counts as a failed download: the elapsed time is logged and
        // setRemoteContent(null) clears the manager's loading flag.
        if (data == null) {
            val elapsed = SystemClock.elapsedRealtime() - startTime
            AppGlobals.logSink.info("(UPSELL) Failed to receive data in $elapsed ms")
            UpsellManager.setRemoteContent(upsellManager, null)
        } else {
            // Records whether setRemoteContent has already run, so the catch clears the loading
            // flag only when parsing failed before that point, e.g. on invalid JSON.
            var stored = false
            try {
                val contentData = ByteArrayUtils.concat(data)
                // A null concatenation becomes an empty string, which JSONObject rejects, leading
                // to the catch.
                val json = String(contentData ?: ByteArray(0), Charsets.UTF_8)
                val serverObj = JSONObject(json)

                UpsellManager.setRemoteContent(upsellManager, serverObj)
                stored = true

                // Get all the image names and kick off image loading
                val array = serverObj.optJSONArray("content")
                // A missing "content" array yields zero image requests; entries without a
                // non-empty "image" are skipped.
                val count = array?.length() ?: 0
                for (i in 0 until count) {
                    array?.optJSONObject(i)?.let { entryObj ->
                        entryObj.optString("image").takeIf { it.isNotEmpty() }?.let { imageName ->
                            val callback = ImageCallback(SystemClock.elapsedRealtime(), upsellManager, imageName)
                            // Each image gets its own client and callback, so the downloads run
                            // independently and one failure does not affect the others.
                            val client = HttpClient()
                            client.register(callback)
                            client.setLimit(20000)
                            client.get(customization.getDisplayName(imageName), null, true, true, null)
                        }
                    }
                }

                // Notify the client
                AppState.getClient()?.onEvent(Event(127))
            } catch (_: Throwable) {
                // Clear the loading flag if the content was never stored
                if (!stored) UpsellManager.setRemoteContent(upsellManager, null)
            }
        }
    }

    /**
     * Transport errors are logged and clear the remote loading flag, so the manager keeps serving
     * its default content.
     */
    override fun onError(network: Network?, errorCode: Int, errorText: String?) {
        val elapsed = SystemClock.elapsedRealtime() - startTime
        AppGlobals.logSink.info("(UPSELL) Failed to receive content data in $elapsed ms ($errorCode; $errorText)")
        UpsellManager.setRemoteContent(upsellManager, null)
    }
}
