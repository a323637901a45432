package accounts

interface StreamListener {
    fun onText(id: String)
    fun onPair(
        min: String?,
        localEntry: String?,
    )

    fun onStateChanged(enabled: Boolean)
    /**
     * The outer array and each of its elements may be null.
     */
    fun onAudioData(data: Array<ByteArray?>?, ts: Long)
}
