/*
 * Declares diagnostics: info, warning and exception logging, plus a last message.
 */
package app.ui

interface Diagnostics {
    var lastMessage: String?
    fun logInfo(message: String)
    fun logException(ex: Throwable)
    fun logWarning(message: String)
}
