package app.ui

/**
 * Sign-in states that plug-ins report through their recipients flow. While the merged set holds
 * lockedOut, pushes and button broadcasts are dropped.
 */
enum class SignInState {
    zwSignIn,
    zwShared,
    fastSignIn,
    lockedOut
}
