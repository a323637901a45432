/*
 * Retention option for clearing right away: value 0, with its own immediate warning, option and
 * explanation strings, which take no count arguments.
 */
package app.history

import app.language.TextFormatter

class HistoryOptionImmediate : HistoryOption {
    override val value: Int = 0
    override fun getWarningTitle(locale: TextFormatter) =
        locale.lookupString("history_warning_title_immediate")

    override fun getWarning(locale: TextFormatter) = locale.lookupString("history_warning_immediate")
    override fun getOptionText(locale: TextFormatter) =
        locale.lookupString("history_option_right_away")

    override fun getExplanation(locale: TextFormatter) =
        locale.lookupString("history_explanation_immediate")
}
