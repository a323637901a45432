package app.history4

import android.net.Uri
import app.channel.NewsBot
import app.core2.ImageUtils
import app.core2.ServerConfig
import app.language.TextFormatter
import app.signin.SignInContext
import app.signin.SignInMethod
import app.sort.LinkParser
import app.sort.ParsedLink
import com.seldezo.ui.Clickify

/**
 * Provides text for a history message cell.
 */
class HistoryTextFactory {

    companion object {
        /**
         * Performs history message parsing and calls the specified callback to build the provided
         * object of the generic type.
         *
         * @param channelName The channel name.
         * @param message The message text.
         */
        private fun <ResultType> parseText(
            channelName: String?,
            isHistory: Boolean,
            message: String?,
            processButtons: Boolean,
            language: TextFormatter,
            forHistoryItem: (CharSequence?, List<ParsedLink>?, String?, Boolean, HistoryButtonAction?, String?, TextFormatter) -> ResultType// formattedText, parsedLinks, buttonText, isButtonEnabled, buttonAction
        ): ResultType {
            // A null message becomes empty. The text is trimmed first so the "link ends the text"
            // check below compares against the trimmed length.
            val text = (message ?: "").trim()
            val parsedLinks = LinkParser.parse(text)
            // Buttons need a channel name and at least one link; only the last link is considered.
            if (channelName != null && parsedLinks != null && parsedLinks.size >= 1) {
                val lastLink = parsedLinks[parsedLinks.size - 1]
                // extra is used as the link start and option as its end, so this path needs the
                // link to end the text.
                if (lastLink.option >= text.length) {
                    val linkUrl = text.substring(lastLink.extra, lastLink.option)
                    // The news button applies only to live messages with exactly one link.
                    if (!isHistory && NewsBot.isNews(channelName) && parsedLinks.size == 1) {
                        // If the message comes from the news channel and has a single link,
                        // hide the link and show the button title and text.
                        val textBeforeLink = text.substring(0, lastLink.extra)
                        // indexOf returns -1 when there is no newline, so the title starts at 0.
                        // Example: "Hi\nRead more: url" gives start 3, colon 12, title "Read
                        // more".
                        val buttonTitleStartIndex = textBeforeLink.indexOf("\n") + 1
                        var buttonTitleEndIndex = textBeforeLink.indexOf(":")
                        // A missing colon (-1) or one before the title start falls back to the
                        // link start.
                        if (buttonTitleEndIndex <= buttonTitleStartIndex) {
                            // If there is no colon, cut the label at the start of the url.
                            buttonTitleEndIndex = lastLink.extra
                        }
                        val buttonTitle = if (buttonTitleEndIndex > buttonTitleStartIndex)
                            textBeforeLink.substring(buttonTitleStartIndex, buttonTitleEndIndex).trim()
                        else
                            null
                        // With the fallback label, the body keeps everything before the link. With
                        // a real title, the body is cut where the title starts, dropping the title
                        // from the text.
                        val buttonInfo =
                            if (buttonTitle.isNullOrEmpty() || buttonTitle.length > 25) {
                                // If the title is absent or too long, use 'Learn more'.
                                ButtonLabel(lastLink.extra, language.lookupString("history_button_learn_more"))
                            } else {
                                ButtonLabel(buttonTitleStartIndex, buttonTitle)
                            }
                        // Include the button text into the returned value.
                        return forHistoryItem(
                            ImageUtils.emptyToNull(text.substring(0, buttonInfo.startIndex).trim()),
                            null,
                            buttonInfo.text,
                            true,
                            HistoryButtonAction.NoAction,
                            linkUrl,
                            language
                        )
                    }
                    if (!isHistory) {
                        // A deep link is an own-domain URL whose path begins app/aso with at least
                        // one more segment. Parse errors count as not a deep link.
                        val isDeepLink = ServerConfig.isKnownDomain(linkUrl) &&
                            // If it's a link to the own domain, check if it's a deep link URL.
                            try {
                                val segments = Uri.parse(linkUrl).pathSegments
                                segments.size >= 3 && segments[0] == "app" && segments[1] == "aso"
                            } catch (t: Throwable) {
                                // If it's malformed for some reason, return false.
                                false
                            }
                        if (isDeepLink) {
                            // If the message should be turned into a link-button, cut the text at the URL start.
                            val textBeforeLink = text.substring(0, lastLink.extra)
                            // Whether the button is enabled follows processButtons; notifications
                            // always pass true.
                            return forHistoryItem(
                                ImageUtils.emptyToNull(textBeforeLink.trim()),
                                null,
                                language.lookupString("history_button_sign_in"), processButtons,
                                HistoryButtonAction.LinkAction(SignInContext(SignInMethod.LINK)),
                                linkUrl,
                                language
                            )
                        }
                    }
                }
            }
            // Linkify the complete text and do not show a button.
            return forHistoryItem(
                ImageUtils.emptyToNull(Clickify.linkify(text, parsedLinks)),
                parsedLinks,
                null,
                false,
                null,
                null,
                language
            )
        }

        /**
         * Builds the history item text info.
         *
         * @param channelName The channel name.
         * @param message The message text.
         */
        @JvmStatic
        fun buildTextInfo(
            channelName: String?,
            isHistory: Boolean,
            message: String?,
            processButtons: Boolean,
            language: TextFormatter
        ): HistoryItemTextInfo {
            return parseText(channelName, isHistory, message, processButtons, language) { text, links, buttonText, isHistoryButtonVisible, buttonAction, linkUrl, _ ->
                HistoryItemTextInfo(text, links, buttonText, isHistoryButtonVisible, buttonAction, linkUrl)
            }
        }

        /**
         * Builds a simplified version of the formatted message text for a system notification.
         *
         * @param channelName The channel name.
         * @param message The message text.
         */
        @JvmStatic
        fun buildNotificationText(
            channelName: String?,
            isHistory: Boolean,
            message: String?,
            language: TextFormatter
        ): String {
            // When text is null the result is empty even if a button label exists; the template is
            // used only when both are present.
            return parseText(channelName, isHistory, message, true, language) { text, _, buttonText, _, _, _, textFormatter ->
                if (text != null && buttonText != null) {
                    // If the message has a button, show it in text, too.
                    textFormatter.lookupString("history_message_with_button_mock")
                        .replace("%text%", text.toString())
                        .replace("%name%", buttonText)
                } else {
                    // Otherwise, show the plain text.
                    text?.toString() ?: ""
                }
            }
        }
    }

    /**
     * A button label and its start position.
     */
    private class ButtonLabel(val startIndex: Int, val text: String)
}
