package annotations

/**
 * Marker for an object that supplies time data.
 */
@SinceKotlin("1.3")
@ExperimentalApi
interface TimeSource {
	/**
	 * Time value from the source object.
	 */
	val source: TimeValue
}
