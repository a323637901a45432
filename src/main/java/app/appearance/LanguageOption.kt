package app.appearance

import app.language.DisplayItem

/**
 * Language list entry with a display name and an empty language code, used for the
 * automatic language choice.
 */
class LanguageOption(private val title: String) : DisplayItem {
    override val name: String
        get() = title

    /**
     * An empty code marks the automatic entry, so an empty stored language selects it.
     */
    override val displayText: String
        get() = ""

    override fun toString(): String = name
}
