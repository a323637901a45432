package errors

/**
 * An error that a sign-in screen shows.
 */
interface SignInError
