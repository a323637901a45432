/*
 * Receives the outcome of a load: the data on success, otherwise a failure.
 */
package app.profile2

interface LoadCallback {
    fun onLoaded(
        parameter: Any?, kind: Int, name: String,
        data: ReferencedResource
    )

    fun onFailed(parameter: Any?, kind: Int, name: String)
}
