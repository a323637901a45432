/*
 * Holds one untyped value that callers read or replace at a type parameter they choose.
 */
package app.settings2

open class MutableValue(private var value: Any?) {
    fun <T> getValue(): T? {
        return try {
            value as T
        } catch (e: ClassCastException) {
            null
        }
    }

    fun <T> setValue(newValue: T?) {
        value = newValue
    }
}
