/*
 * Predicate that is true for an event more than 800 ms older than maxRetentionMs.
 */
package app.button

internal class OldPressFilter(private val maxRetentionMs: Long): (KeyEventWrapper) -> Boolean {
    override fun invoke(history: KeyEventWrapper): Boolean {
        return (maxRetentionMs) - history.getEvent().eventTime > 800
    }

}
