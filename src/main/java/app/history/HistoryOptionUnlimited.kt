/*
 * Never-clear retention option with value -2; like the sign-out option, it returns a null warning
 * title and text.
 */
package app.history

import app.language.TextFormatter

class HistoryOptionUnlimited : HistoryOption {
    override val value: Int = -2
    override fun getWarningTitle(locale: TextFormatter): String? = null
    override fun getWarning(locale: TextFormatter): String? = null
    override fun getOptionText(locale: TextFormatter) = locale.lookupString("history_option_never")
    override fun getExplanation(locale: TextFormatter) =
        locale.lookupString("history_explanation_unlimited")
}
