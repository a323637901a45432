/*
 * Callback that receives one result as a map of string keys to nullable values.
 */
package analytics

interface ResultListener {
    fun onResult(result: Map<String, Any?>)
}
