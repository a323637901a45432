/*
 * Implements OnboardingValidator, where null means the input is valid. Every check returns EMPTY
 * for null or blank input before it tries any format or length rule, so a blank email reports
 * EMPTY and never INVALID_EMAIL.
 */
package onboarding

import app.core.StringUtils
import javax.inject.Inject
import java.util.regex.Pattern
import onboarding.OnboardingValidator.ValidationError

class FormValidator
    @Inject
    constructor() : OnboardingValidator {
        override fun validateTeamName(name: String?): ValidationError? {
            return if (name.isNullOrBlank()) {
                ValidationError.EMPTY
            } else {
                // Only plain spaces are removed, so "My Team 1" passes, while a tab or "Team-1"
                // leaves a non-alphanumeric character.
                val withoutSpaces = name.replace(" ", "")
                // The pattern allows only ASCII letters and digits, so accented letters also count
                // as special characters.
                val containsSpecialCharacters =
                    Pattern.compile("[^a-zA-Z0-9]").matcher(withoutSpaces).find()
                if (containsSpecialCharacters) {
                    ValidationError.TEAM_NAME_FORMAT
                } else {
                    return null
                }
            }
        }

        override fun validateRequired(name: String?): ValidationError? {
            return if (name.isNullOrBlank()) ValidationError.EMPTY else null
        }

        override fun validateEmail(email: String?): ValidationError? {
            return if (email.isNullOrBlank()) {
                ValidationError.EMPTY
            } else {
                // The format decision is delegated entirely to StringUtils.isEmailAddress.
                if (!StringUtils.isEmailAddress(email)) {
                    ValidationError.INVALID_EMAIL
                } else {
                    null
                }
            }
        }

        override fun validateCode(code: String?): ValidationError? {
            return if (code.isNullOrBlank()) {
                ValidationError.EMPTY
            } else {
                // Only the length is checked: "12345" gives CODE_LENGTH, while any six characters,
                // letters included, pass.
                if (code.length != 6) {
                    ValidationError.CODE_LENGTH
                } else {
                    null
                }
            }
        }
    }
