/*
 * Sign-out retention option with value -1; its warning title and text are null, so only option and
 * explanation texts exist.
 */
package app.history

import app.language.TextFormatter

class HistoryOptionSignOut : HistoryOption {
    override val value: Int = -1
    override fun getWarningTitle(locale: TextFormatter): String? = null
    override fun getWarning(locale: TextFormatter): String? = null
    override fun getOptionText(locale: TextFormatter) = locale.lookupString("history_option_sign_out")
    override fun getExplanation(locale: TextFormatter) =
        locale.lookupString("history_explanation_sign_out")
}
