/*
 * Keeps recent log lines in memory as a size-bounded queue and can also echo them to ADB through
 * ContextUtils.logInfo. Each write goes through append, which stamps the local wall-clock time and
 * adds the entry under the entries lock. It then drops the oldest entries until the character
 * total fits the limit. The limit depends on the debug level and is set lazily on the first
 * append, or again by setLevel. getEntriesSince reads the same queue under that lock, so callers
 * can poll it incrementally by timestamp.
 */
package app.core2

import app.core.ServerClock
import app.zentevan.ZentevanHolder.runIfActive
import app.zentevan.FallbackValue
import app.ui.LogSnapshot
import app.ui.Logger
import app.util2.CrashReporter
import app.util2.StringUtils
import java.util.ArrayDeque
import java.util.Calendar
import java.util.Locale

class BufferedLog(private val logToAdb: Boolean) : Logger {
    companion object {
        private val writeLogToAdb: FallbackValue<Boolean> = FallbackValue(
            "write_log_to_adb",
            "Output Log to ADB",
            true,
            3,
            { false })
    }

    /**
     * Counted in characters of each line, not bytes: 65,536 at debug level 0 and 655,360 at any
     * other level.
     */
    private val baseLimit = 64 * 1024L

    private val entries = ArrayDeque<LogEntry>()
    private var totalSize: Long = 0

    /**
     * Zero means not yet computed; append fills it in on first use.
     */
    private var limit: Long = 0
    private var debugLevel = 0

    private fun append(tag: String, text: String) {
        CrashReporter.logObject(text)
        var hour = 0
        var minute = 0
        var second = 0
        var milli = 0
        var calendar: Calendar? = null

        // If no calendar can be obtained, the time prints as 00:00:00.000 and the line is still
        // logged.
        try {
            calendar = Calendar.getInstance()
        } catch (ignored: Throwable) {
        }

        if (calendar != null) {
            hour = calendar.get(Calendar.HOUR_OF_DAY)
            minute = calendar.get(Calendar.MINUTE)
            second = calendar.get(Calendar.SECOND)
            milli = calendar.get(Calendar.MILLISECOND)
        }

        val date = String.format(Locale.ROOT, "%02d:%02d:%02d.%03d", hour, minute, second, milli)
        val clean = StringUtils.replaceAll(text, "\n\n", "\n")
        // Produces, for example, "[e] 09:05:03.007 text".
        val line = StringBuilder("[").append(tag).append("] ").append(date).append(" ")
            .append(clean).toString()
        synchronized(entries) {
            // updateLimit assigns limit before its own warn calls. Those nested appends re-enter
            // this same lock, see a nonzero limit and so don't call updateLimit again.
            if (limit == 0L) updateLimit()
            val entry = LogEntry(ServerClock.getDeviceTime(), line)
            entries.add(entry)
            totalSize += entry.getSize().toLong()
            trimToLimit()
        }

        if (logToAdb || writeLogToAdb.getValue()) {
            ContextUtils.logInfo(line)
        }
    }

    private fun updateLimit() {
        val value = debugLevel
        limit = if (value == 0) baseLimit else baseLimit * 10L
        warn("Debug level is set to $value")
        warn("Log size is set to " + (limit / 1024L) + " Kbytes")
    }

    private fun trimToLimit() {
        // Removes from the head, oldest first. A single line longer than the limit empties the
        // queue entirely, including that line.
        while (totalSize > limit && entries.size > 0) {
            val entry = entries.remove()
            totalSize -= entry.getSize().toLong()
        }
    }

    /**
     * Writes each buffered line to ADB, oldest first, only when the runIfActive call returns true
     * and the ADB flag is on. The entries stay in the queue.
     */
    override fun clear() {
        val used = runIfActive { bridge -> bridge.publish(writeLogToAdb) }

        if (used && writeLogToAdb.getValue()) {
            synchronized(entries) {
                for (entry in entries) {
                    ContextUtils.logInfo(entry.getLine())
                }
            }
        }
    }

    override fun error(text: String, error: Throwable?) {
        if (error != null) {
            append(
                "e",
                StringBuilder(text)
                    .append(" (").append(error.javaClass.name).append("; ")
                    .append(error.message).append(")").toString()
            )
        } else {
            append("e", text)
        }
    }

    /**
     * Returns the lines stamped at or after timestamp, in queue order, plus the latest stamp among
     * all entries (0 when empty), which a caller can pass back next time. Because the test is >=,
     * passing that stamp back includes the newest entry again.
     */
    override fun getEntriesSince(timestamp: Long): LogSnapshot {
        synchronized(entries) {
            val filtered = ArrayList<LogEntry>()

            for (entry in entries) {
                if (entry.getDate() >= timestamp) {
                    filtered.add(entry)
                }
            }

            val lines = Array(filtered.size) { i -> filtered[i].getLine() }

            var newestEntry: LogEntry? = null
            for (entry in entries) {
                if (newestEntry == null || newestEntry.getDate() < entry.getDate()) {
                    newestEntry = entry
                }
            }

            return LogSnapshot(newestEntry?.getDate() ?: 0L, lines)
        }
    }

    override val level: Int
        get() = debugLevel

    override fun info(text: String) {
        append("e", text)
    }

    /**
     * Only a real change recomputes the limit and trims. For example, going from level 1 back to 0
     * drops the oldest lines until at most 65,536 characters remain, counting the two warn lines
     * updateLimit adds.
     */
    override fun setLevel(newLevel: Int) {
        synchronized(entries) {
            if (debugLevel != newLevel) {
                debugLevel = newLevel
                updateLimit()
                trimToLimit()
            }
        }
    }

    /**
     * Debug messages are discarded.
     */
    override fun debug(text: String) {
    }

    override fun warn(text: String) {
        append("i", text)
    }

    /**
     * Size is fixed at construction from the line length. As a data class, equality uses date and
     * line.
     */
    data class LogEntry(private val date: Long, private val line: String) {
        private val size: Int

        fun getDate(): Long {
            return this.date
        }

        fun getSize(): Int {
            return this.size
        }

        fun getLine(): String {
            return this.line
        }

        init {
            this.size = line.length
        }

        override fun toString(): String {
            return "LogEntry(date=" + date + ", line=" + line + ")"
        }
    }
}
