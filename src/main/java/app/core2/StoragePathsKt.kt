/*
 * Top-level lookups of named storage locations through the presence service, each returning null
 * while that service isn't available. "history" resolves through getCachedFile, and the other
 * names through getDirectory.
 */
package app.core2

import app.chat.AppServices

private fun resolvePath(name: String, allowDirectory: Boolean): String? {
    val presence = AppServices.getPresence()
    if (presence == null) {
        return null
    }

    var path: String? = null
    if (allowDirectory) {
        path = presence.getDirectory(name)
    } else {
        path = presence.getCachedFile(name)
    }
    return path
}

fun historyDir(): String? {
    return resolvePath("history", false)
}

fun picturesDir(): String? {
    return resolvePath("pictures", true)
}

fun profilesDir(): String? {
    return resolvePath("profiles", true)
}

fun thumbnailsDir(): String? {
    return resolvePath("thumbnails", true)
}
