package app.core

object PathUtils {
    @JvmStatic
    fun joinPath(p1: String?, name: String): String {
        // Null base gives "". Empty base gives name alone. "a" with "b" gives "a/b".
        if (p1 == null) return ""
        var prefix = p1
        if (prefix.isNotEmpty() && !prefix.endsWith('/')) prefix = "$prefix/"
        return "$prefix$name"
    }
}
