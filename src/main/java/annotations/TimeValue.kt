package annotations

/**
 * A time value obtained from a [TimeSource].
 */
@SinceKotlin("1.3")
@ExperimentalApi
interface TimeValue {
	/**
	 * Time in milliseconds. This interface enforces no range or sign.
	 */
	val millis: Long

	val isEnabled: Boolean

	val isRelative: Boolean

	/**
	 * Builds a new time value from this one and the given offset.
	 */
	fun withOffset(offset: Long): TimeValue

	/**
	 * Builds a new time value from this one and the given value.
	 */
	fun withMillis(millis: Long): TimeValue
}
