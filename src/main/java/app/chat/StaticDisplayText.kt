/*
 * A NamedItem whose text is fixed at construction and may be null.
 */
package app.chat

import app.ui.NamedItem

class StaticDisplayText(override val text: String?) : NamedItem
