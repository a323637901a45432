package app.statebroadcast

/**
 * Interface for recording issues in logs
 */
interface MessageLogger {

    fun logMessage(message: String)

    /**
     * throwable defaults to null, so an error can be logged without an exception.
     */
    fun logError(message: String, throwable: Throwable? = null)

}
