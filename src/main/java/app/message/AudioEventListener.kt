package app.message

/**
 * Told by the plug-in environment's audio when incoming audio starts or stops playing.
 */
interface AudioEventListener {
    fun adjustVolume()
}
