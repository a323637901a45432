package app.profile2

/**
 * The files a profile cache keeps: names made by its key builder (BooleanEntry), which a cleanup
 * may delete.
 */
object ProfileFiles {
    @JvmStatic
    fun isValidFile(name: String?): Boolean = BooleanEntry.isValidKey(name)
}
