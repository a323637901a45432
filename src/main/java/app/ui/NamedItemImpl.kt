/*
 * A NamedItem whose text is always null, so its label is null.
 */
package app.ui

class NamedItemImpl : NamedItem {
    override val text: CharSequence?
        get() {
            return null
        }
}
