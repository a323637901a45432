/*
 * Inflates layouts with a language manager for their text. inflateView also takes a theme,
 * inflateSimpleView does not, and applyLanguage accepts a null view or a null manager.
 */
package app.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import app.language.TextFormatter

interface ViewInflater {
    fun inflateView(context: Context, languageManager: TextFormatter, layoutId: Int, theme: Int, parent: ViewGroup?, attach: Boolean): View?
    fun applyLanguage(view: View?, languageManager: TextFormatter?)
    fun inflateSimpleView(context: Context, languageManager: TextFormatter, layoutId: Int, parent: ViewGroup?, attach: Boolean): View?
}
