package app.statebroadcast

/**
 * Facade to the audio output
 */
interface AudioOutput {

    /**
     * Returns true if audio player is playing audio from output right now, false otherwise
     */
    fun isActive(): Boolean

    /**
     * Schedule callback to be executed when position meet specified value
     *
     * @param position Position when callback should be executed
     * @param callback Callback that must be executed
     */
    fun schedule(position: Long, callback: () -> Unit)

    /**
     * Interrupt playing and finishes all not executed callbacks
     */
    fun stop()

}
