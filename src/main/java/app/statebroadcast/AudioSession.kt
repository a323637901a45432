package app.statebroadcast

/**
 * [AudioSession] provides access to some properties of the actual implementation of audio session
 */
interface AudioSession {

    /**
     * Returns audio stream position
     *
     * @return Audio stream position
     */
    fun getPosition(): Long

    /**
     * Returns reference to the player's [AudioOutput]
     *
     * @return Reference to the player's [AudioOutput]
     */
    fun getOutput(): AudioOutput

}
