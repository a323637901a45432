/*
 * Maps a time in milliseconds onto a fixed ladder of second values: tens of seconds, minutes, tens
 * of minutes, hours, then days up to seven. One method returns the ladder step at or below the
 * time; the other returns how long until the next step.
 */
package app.messages

import kotlin.jvm.JvmStatic

object IntervalTable {
    private val intervals: LongArray = longArrayOf(
        10, 20, 30, 40, 50, 60,
        120, 180, 240, 300, 360, 420, 480, 540, 600,
        1200, 1800, 2400, 3000, 3600,
        7200, 10800, 14400, 18000, 21600, 25200, 28800, 32400, 36000, 39600, 43200, 46800,
        50400, 54000, 57600, 61200, 64800, 68400, 72000, 75600, 79200, 82800,
        86400, 172800, 259200, 345600, 432000, 518400, 604800
    )

    @JvmStatic
    fun nextIntervalStart(timeMs: Long): Long {
        if (timeMs < 0) return -1L
        val timeSec = timeMs / 1000L
        var idx: Int = intervals.binarySearch(timeSec, 0, intervals.size)
        if (idx < 0) {
            // Takes the insertion point minus one, which is the largest entry not above timeSec.
            // For example, 75000 ms is 75 s, the insertion point is 6, idx is 5, and the result is
            // 60000 ms. Under 10 s idx becomes -1 and the result is 0.
            idx = -idx - 1 - 1
        }
        if (idx < 0) return 0L
        if (idx >= intervals.size) return -1L
        // Past the last entry the ladder stretches one final step (604800 - 518400 = 86400 s);
        // from 691200 s on, the result is -1.
        if (idx == intervals.size - 1) {
            val last: Long = intervals.get(intervals.size - 1)
            val step: Long = last - intervals.get(intervals.size - 2)
            if (last + step <= timeSec) return -1L
        }
        return intervals.get(idx) * 1000L
    }

    @JvmStatic
    fun millisUntilNextInterval(timeMs: Long): Long {
        if (timeMs < 0) return 1000L * 60L * 60L
        val timeSec = timeMs / 1000L
        var idx: Int = intervals.binarySearch(timeSec, 0, intervals.size)
        if (idx < 0) {
            // Finds the first entry strictly greater than timeSec. For example, 75000 ms gives 120
            // s, so 45000 ms remain; exactly 60000 ms also gives 120 s.
            idx = -idx - 1
        } else {
            idx += 1
        }
        // Past the last entry, or for negative input above, the wait is one hour.
        if (idx >= intervals.size) return 1000L * 60L * 60L
        val next = 1000L * intervals.get(idx)
        val diff: Long = next - timeMs
        if (diff > 0) return diff
        return 1000L
    }
}
