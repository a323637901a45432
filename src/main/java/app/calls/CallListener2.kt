package app.calls

interface CallListener2 {
    /**
     * Receives only the channel, so any call details must be read from it.
     */
    fun onUpdate(channel: CallChannel)
}
