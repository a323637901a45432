package app.message

/**
 * Work handed to the call manager: enqueue runs it after what is already queued, submit at once.
 */
interface CallRequest : Runnable
