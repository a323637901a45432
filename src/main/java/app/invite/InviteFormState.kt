package app.invite

/**
 * State of the invite phone number form.
 */
interface InviteFormState {
    /**
     * The phone number being worked on
     */
    fun getPhoneNumber(): String
    fun setPhoneNumber(value: String)

    /**
     * The selected country code, may be null
     */
    fun getCountryCode(): String?
    fun setCountryCode(value: String?)

    /**
     * The related error message
     */
    fun getErrorMessage(): String?
    fun setErrorMessage(value: String?)
}
