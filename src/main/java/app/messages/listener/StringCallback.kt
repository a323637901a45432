/*
 * Callback that receives a single non-null string result.
 */
package app.messages.listener

interface StringCallback {
    fun onResult(value: String)
}
