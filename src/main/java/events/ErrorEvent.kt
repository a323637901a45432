package events

/**
 * Event 80: a request that the server answered with an error, by its code and text.
 */
class ErrorEvent(val errorCode: Int, val errorText: CharSequence?) : Event(80)
