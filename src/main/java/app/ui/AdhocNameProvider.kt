/*
 * Provides a display name by looking up one fixed key in the language manager, which is captured
 * at construction, on every read of text.
 */
package app.ui

import app.core2.AppState
import app.language.TextFormatter

class AdhocNameProvider : NamedItem {
    private val defaultName: String = "adhoc_def_name"
    private val languageManager: TextFormatter = AppState.getLanguageManager()
    override val text: CharSequence
        get() {
            return languageManager.lookupString(this.defaultName)
        }
}
