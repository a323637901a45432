/*
 * Lists stored keys and gives each key's MutableValue holder, or null.
 */
package app.settings2

interface ValueMap {
    fun keys(): Iterable<String>
    fun getValue(key: String): MutableValue?
}
