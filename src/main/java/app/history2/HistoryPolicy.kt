package app.history2

/**
 * HistoryRetentionPolicy reads the age as seconds when accelerated.
 */
interface HistoryPolicy {
    fun isRetentionEnabled(): Boolean

    /**
     * Returns whether stored history contains entries older than [ageInHours].
     */
    fun hasHistoryOlderThan(ageInHours: Int): Boolean
}
