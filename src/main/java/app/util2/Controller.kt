package app.util2

interface Controller {

	fun addListener(listener: PriorityTask)
	fun removeListener(listener: PriorityTask)
	val label: String
	/**
	 * summary and hintText may be null, while label and description may not.
	 */
	val summary: String?
	val hintText: String?
	val isEnabled: Boolean
	fun reset()
	fun release()
	val description: String

}
