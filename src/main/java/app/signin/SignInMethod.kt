/*
 * Lists the sign-in methods, each with a fixed text label; for example, MANUAL carries
 * "credentials".
 */
package app.signin

enum class SignInMethod(val label: String) {
    QR("qr code"),

    SDK("sdk"),

    LINK("link"),

    DEEP_LINK("deep_link"),

    MANUAL("credentials"),

    ACCOUNT_SWITCH("switch"),
}
