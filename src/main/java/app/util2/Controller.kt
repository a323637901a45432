/*
 * Contract for components with PushTokenListener registration, display texts, an enabled flag, and
 * reset and release hooks.
 */
package app.util2

interface Controller {

	fun addListener(listener: PushTokenListener)
	fun removeListener(listener: PushTokenListener)
	val label: String
	val summary: String?
	val hintText: String?
	val isEnabled: Boolean
	fun reset()
	fun release()
	val description: String

}
