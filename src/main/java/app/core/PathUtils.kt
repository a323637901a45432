/*
 * Joins with one slash: ("a", "b") and ("a/", "b") both give "a/b", an empty base gives "b", and a
 * null base gives "".
 */
package app.core

object PathUtils {
    @JvmStatic
    fun joinPath(base: String?, name: String): String {
        if (base == null) return ""
        var prefix = base
        if (prefix.isNotEmpty() && !prefix.endsWith('/')) prefix = "$prefix/"
        return "$prefix$name"
    }
}
