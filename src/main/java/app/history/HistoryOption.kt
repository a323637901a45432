/*
 * Describes one history retention choice: a numeric value plus locale-formatted warning, option
 * and explanation texts.
 */
package app.history

import app.language.TextFormatter

interface HistoryOption {
    val value: Int

    fun getWarningTitle(locale: TextFormatter): String?
    fun getWarning(locale: TextFormatter): String?
    fun getOptionText(locale: TextFormatter): String
    fun getExplanation(locale: TextFormatter): String
}
