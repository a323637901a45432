/*
 * Looks up alert settings and alert state for each item, and reports an item count.
 */
package app.ui

interface SettingsLookup<T> {
    fun findSettings(item: T): AlertSettings?
    fun getState(item: T): AlertState
    val count: Int
}
