package app.chat

import app.ui.NamedItem

/**
 * Fixed text. Unlike the formatter's labels, it never re-resolves.
 */
class StaticDisplayText(private val text: String?) : NamedItem {
    override fun getText(): CharSequence? { return this.text }
    override fun getLabel(): String? { return NamedItem.NamedItemDefaults.getLabelDefault(this) }
}
