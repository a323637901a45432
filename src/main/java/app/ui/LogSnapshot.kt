/*
 * Timestamped set of log lines, as returned by Logger.getEntriesSince.
 */
package app.ui

class LogSnapshot (
    val timestamp: Long,
    val lines: Array<String>,
)
