/*
 * Single-method callback that receives text, possibly null, one string at a time.
 */
package app.background

fun interface TextListener {
    fun onText(text: String?)
}
