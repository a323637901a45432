/*
 * Three authentication kinds; isValid accepts Any and Token but rejects Password.
 */
package app.chat

enum class AuthType {
    Any,
    Password,
    Token;

    fun isValid(): Boolean {
        return when (this) {
            Any -> true
            Password -> false
            Token -> true
        }
    }
}
