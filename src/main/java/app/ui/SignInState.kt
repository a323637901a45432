package app.ui

/**
 * Sign-in states that plug-ins report through their recipients flow; lockedOut keeps the app from
 * handling pushes and button broadcasts.
 */
enum class SignInState {
    lockedOut,
    fastSignIn,
    zwShared,
    zwSignIn
}
