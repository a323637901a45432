/*
 * Callback that receives one piece of text as a non-null String.
 */
package app.bluetooth

interface TextListener {
    fun onText(text: String)
}
