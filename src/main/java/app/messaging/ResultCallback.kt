/*
 * Reports an outcome as success plus a retryable flag.
 */
package app.messaging

interface ResultCallback {
    fun onResult(success: Boolean, retryable: Boolean)
}
