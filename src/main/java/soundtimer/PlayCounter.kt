package soundtimer

/**
 * Counts how many more times a sound may be played.
 *
 * A PlayCounter is added for each id of a timer.
 */
class PlayCounter(limit: Int) {
    private var count: Int = 0
    private var remaining: Int = limit

    fun advance() {
        count ++
        if (remaining > 0) {
            remaining --
        }
    }

    fun setLimit(limit: Int) {
        // count holds the plays made so far. Example: a limit of 5 after 2 plays leaves 3
        // remaining; lowering the limit to 1 leaves 0, which means exhausted.
        remaining = kotlin.math.max(0, (limit - count))
    }

    fun isExhausted(): Boolean {
        return remaining < 1
    }
}
