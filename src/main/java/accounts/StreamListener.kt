/*
 * Callbacks for text, pairing data, a state flag, and timestamped nullable byte buffers.
 */
package accounts

interface StreamListener {
    fun onText(password: String)
    fun onPair(
        serversConfig: String?,
        networkUrl: String?,
    )

    fun onStateChanged(mdmAccount: Boolean)
    fun onAudioData(data: Array<ByteArray?>?, ts: Long)
}
