package app.invite

/**
 * State of the invite phone number form.
 */
interface InviteFormState {
    /**
     * The phone number being worked on, may be null
     */
    var phoneNumber: String?

    /**
     * The selected country code
     */
    var countryCode: String

    /**
     * The related error message
     */
    var errorMessage: String?
}
