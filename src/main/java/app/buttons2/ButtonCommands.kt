package app.buttons2

/**
 * Key commands of generic SPP PTT buttons: "+PTT" followed by an optional key name, then "=P" for
 * a press or "=R" for a release (e.g. "+PTT=P", "+PTTB1=R"), possibly ending in a line break.
 */
object ButtonCommands {
    @JvmStatic
    fun isPressCommand(data: String?): Boolean = isCommand(data, 'P')

    @JvmStatic
    fun isReleaseCommand(data: String?): Boolean = isCommand(data, 'R')

    private fun isCommand(data: String?, action: Char): Boolean {
        val command = data?.trim() ?: return false
        return command.startsWith("+PTT") && command.endsWith("=$action")
    }
}
