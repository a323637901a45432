/*
 * Validation contract in which null means valid and a ValidationError names the failure.
 */
package onboarding

interface OnboardingValidator {
    fun validateTeamName(name: String?): ValidationError?

    fun validateRequired(name: String?): ValidationError?

    fun validateEmail(email: String?): ValidationError?

    fun validateCode(code: String?): ValidationError?

    enum class ValidationError(val messageKey: String) {
        // Each error carries a messageKey string; FormValidator checks for EMPTY before any other
        // error.
        EMPTY("onboarding_error_required_field"),
        INVALID_EMAIL("onboarding_error_email_format"),
        CODE_LENGTH("onboarding_error_code_length"),
        TEAM_NAME_FORMAT("onboarding_error_team_format"),
    }
}
