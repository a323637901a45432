package webex

import errors.SignInError

/**
 * The sign-in screen as the shared onboarding observers and listeners drive it: its view model,
 * its input state and its session. The screen itself is not part of this tree.
 */
interface WebexSignInScreen {
    fun signInViewModel(): SignInModel

    fun inputState(): InputState

    fun session(): Session

    interface SignInModel {
        fun onButtonClick()

        fun setLoading(loading: Boolean)

        fun showError(error: SignInError)
    }

    interface InputState {
        fun clear()
    }

    interface Session {
        fun reset()
    }
}
