/*
 * Scores a password as a bit set of problems, where 0 means it passes every check.
 */
package app.chat

import app.core2.AppState
import app.core2.ImageUtils
import java.util.regex.Pattern

object PasswordChecker {

    @JvmStatic
    fun computeStrength(password: String, applyPolicy: Boolean): Int {
        // Empty input returns 1, the same code as a password shorter than four characters.
        var result = 1
        if (!ImageUtils.isEmpty(password)) {
            val config = AppState.getConfig()
            result = if (password.length < 4) 1 else 0
            // Policy bits are added only when requested and the config forces complex passwords: 1
            // for under the minimum length, 4 for no symbol, 8 for no digit, 16 for no mixed case.
            // For example, "abc" with every rule on gives 1|4|8|16 = 29.
            if (applyPolicy && config.forceComplexPasswordsEntry().value) {
                val length = password.length
                if (length < config.passwordsMinLengthEntry().value) {
                    result = result or 1
                }
                val nonAlphanumericPattern = Pattern.compile("[^a-zA-Z0-9]")
                if (config.passwordsNonAlphaNumericEntry().value && !nonAlphanumericPattern.matcher(password).find()) {
                    result = result or 4
                }
                val digitPattern = Pattern.compile(".*\\d+.*")
                if (config.passwordsNumberEntry().value && !digitPattern.matcher(password).find()) {
                    result = result or 8
                }
                val mixedCasePattern = Pattern.compile("(?=.*[a-z])(?=.*[A-Z])")
                if (config.passwordsUpperAndLowerCaseLettersEntry().value && !mixedCasePattern.matcher(password).find()) {
                    result = result or 16
                }
            }
            // More than 255 characters replaces all other bits with exactly 2.
            if (password.length > 255) {
                result = 2
            }
        }
        return result
    }
}
