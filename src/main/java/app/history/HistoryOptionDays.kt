/*
 * Retention option counted in days, stored as hours in value and shown with a singular or plural
 * day unit.
 */
package app.history

import app.language.TextFormatter
import java.util.concurrent.TimeUnit

class HistoryOptionDays(
    private val days: Int
) : HistoryOption {
    /**
     * For example, 7 days converts to 168 hours; the result must fit an Int.
     */
    override val value = TimeUnit.HOURS.convert(days.toLong(), TimeUnit.DAYS).toInt()

    override fun getWarningTitle(locale: TextFormatter) = locale.lookupString("history_warning_title")
    override fun getWarning(locale: TextFormatter) =
        String.format(locale.lookupString("history_warning"), days, getUnitText(locale))

    override fun getOptionText(locale: TextFormatter) =
        String.format(locale.lookupString("history_option_after"), days, getUnitText(locale))

    override fun getExplanation(locale: TextFormatter) =
        String.format(locale.lookupString("history_explanation"), days, getUnitText(locale))

    /**
     * Only exactly 1 uses the singular unit; 0 and larger counts use the plural.
     */
    private fun getUnitText(locale: TextFormatter) =
        locale.lookupString(if (days == 1) "history_time_unit_day" else "history_time_unit_days")
}
