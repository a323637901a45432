package app.chat

/**
 * Which characters a new username may hold: letters and digits of any script, '.', '-' and '_'.
 */
object UsernameValidator {
    @JvmStatic
    fun isValidUsername(name: String?): Boolean =
        !name.isNullOrEmpty() && name.all { it.isLetterOrDigit() || it == '.' || it == '-' || it == '_' }
}
