/*
 * Holds display text; label defaults to that text as a String.
 */
package app.ui

interface NamedItem {
    val text: CharSequence?
    val label: String?
        get() = text?.toString()
}
