package util

/**
 * State that can be cleared in one call.
 */
interface InvertedEntry {
    fun reset()
}
