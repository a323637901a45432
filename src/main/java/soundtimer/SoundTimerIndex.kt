/*
 * Keys the map of sound timers by notification type and channel flag, so each pair gets its own
 * timer.
 */
package soundtimer

/**
 * An index of timers per type and channel.
 */
data class SoundTimerIndex(
    private val type : Int,
    private val channel: Boolean)
{
    fun getChannel() : Boolean {
        return channel
    }

    fun getType(): Int {
        return type
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SoundTimerIndex

        if (type != other.type) return false
        if (channel != other.channel) return false

        return true
    }

    override fun hashCode(): Int {
        // The flag picks the offset. For example, type 3 hashes to 1_000_003 with channel true and
        // to 2_000_003 with false.
        return type + (if (channel) 1_000_000 else 2_000_000)
    }
}
