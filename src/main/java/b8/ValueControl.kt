package b8

/**
 * A control that shows a value as text; a value whose text is empty counts as empty.
 */
interface ValueControl<T> {
    fun toDisplayText(value: T?): CharSequence?

    fun isEmpty(value: T): Boolean
}
