package app.sounderrors

/**
 * Readable names of the custom sound file error codes (SoundFilesImpl: 1 too large, 2 not a
 * readable wave file).
 */
object SoundErrorText {
    fun describe(error: Int): String = when (error) {
        0 -> "none"
        1 -> "size"
        2 -> "format"
        else -> error.toString()
    }
}
