/*
 * Maps names to cached, temporary, directory and root paths; any of them may be null.
 */
package app.chat

interface FileStorage {
    fun getCachedFile(subFile: String): String?
    fun getDirectory(subDir: String): String?
    fun getRootDirectory(): String?
    fun getTempFile(subFile: String): String?
}
