package client

/**
 * Told how a channel request ended: onSuccess, or onFailure with the server's error code.
 */
interface ResultCallback {
    fun onSuccess()

    fun onFailure(code: Int)
}
