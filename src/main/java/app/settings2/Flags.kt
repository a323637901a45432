/*
 * Three Boolean states that an item reports: enabled, hidden, active.
 */
package app.settings2

interface Flags {
    fun isEnabled(): Boolean
    fun isHidden(): Boolean
    fun isActive(): Boolean
}
