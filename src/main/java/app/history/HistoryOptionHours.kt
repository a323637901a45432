/*
 * Retention option counted in hours; the count is used unchanged as value and formatted into the
 * shared history strings.
 */
package app.history

import app.language.TextFormatter

class HistoryOptionHours(
    private val count: Int
) : HistoryOption {
    override val value = count

    override fun getWarningTitle(locale: TextFormatter) = locale.lookupString("history_warning_title")
    /**
     * Unlike the day option, the hours unit string is always the plural one, even for a count of
     * 1.
     */
    override fun getWarning(locale: TextFormatter) = String.format(
        locale.lookupString("history_warning"), count, locale.lookupString("history_time_unit_hours")
    )

    override fun getOptionText(locale: TextFormatter) = String.format(
        locale.lookupString("history_option_after"),
        count,
        locale.lookupString("history_time_unit_hours")
    )

    override fun getExplanation(locale: TextFormatter) = String.format(
        locale.lookupString("history_explanation"),
        count,
        locale.lookupString("history_time_unit_hours")
    )
}
