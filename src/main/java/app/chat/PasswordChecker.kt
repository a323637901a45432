package app.chat

import app.core2.AppState
import app.core2.ImageUtils
import java.util.regex.Pattern

object PasswordChecker {

    @JvmStatic
    fun computeStrength(password: String, applyPolicy: Boolean): Int {
        var result = 1
        if (!ImageUtils.isEmpty(password)) {
            val config = AppState.getConfig()
            result = if (password.length < 4) 1 else 0
            if (applyPolicy && config.forceComplexPasswordsEntry().value) {
                val length = password.length
                if (length < config.passwordsMinLengthEntry().value) {
                    result = result or 1
                }
                val pattern = Pattern.compile("[^a-zA-Z0-9]")
                if (config.passwordsNonAlphaNumericEntry().value && !pattern.matcher(password).find()) {
                    result = result or 4
                }
                val pattern2 = Pattern.compile(".*\\d+.*")
                if (config.passwordsNumberEntry().value && !pattern2.matcher(password).find()) {
                    result = result or 8
                }
                val pattern3 = Pattern.compile("(?=.*[a-z])(?=.*[A-Z])")
                if (config.passwordsUpperAndLowerCaseLettersEntry().value && !pattern3.matcher(password).find()) {
                    result = result or 16
                }
            }
            // Over 255 characters replaces all bits with 2. For example, "abc" with policy off
            // gives 1.
            if (password.length > 255) {
                result = 2
            }
        }
        return result
    }
}
