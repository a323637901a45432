package app.analytics.core

enum class SignUpSource(val value: String) {
    FROM_SIGN_ON_LINK("signon_link"),
    FROM_PROFILE("profile");
}
