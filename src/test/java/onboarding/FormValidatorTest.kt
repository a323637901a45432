package onboarding

import onboarding.OnboardingValidator.ValidationError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Team sign-up form: each field's rule and the message key of each error. */
@RunWith(RobolectricTestRunner::class)
class FormValidatorTest {
    private val validator: OnboardingValidator = FormValidator()

    @Test
    fun teamNameAllowsLettersDigitsAndSpacesOnly() {
        assertNull(validator.validateTeamName("My Team 2"))
        assertEquals(ValidationError.EMPTY, validator.validateTeamName("   "))
        assertEquals(ValidationError.TEAM_NAME_FORMAT, validator.validateTeamName("Team-1"))
        assertEquals(ValidationError.TEAM_NAME_FORMAT, validator.validateTeamName("Team\t1"))
        assertEquals("onboarding_error_team_format", ValidationError.TEAM_NAME_FORMAT.messageKey)
    }

    @Test
    fun emailIsCheckedForFormAfterPresence() {
        assertNull(validator.validateEmail("ann@example.com"))
        assertEquals(ValidationError.EMPTY, validator.validateEmail(null))
        assertEquals(ValidationError.INVALID_EMAIL, validator.validateEmail("ann.example.com"))
    }

    @Test
    fun verificationCodeMustHaveSixCharacters() {
        assertNull(validator.validateCode("abc123"))
        assertEquals(ValidationError.CODE_LENGTH, validator.validateCode("12345"))
        assertEquals(ValidationError.CODE_LENGTH, validator.validateCode("1234567"))
        assertEquals(ValidationError.EMPTY, validator.validateCode(""))
        assertEquals(ValidationError.EMPTY, validator.validateRequired(" "))
    }
}
