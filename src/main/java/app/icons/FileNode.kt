package app.icons

/**
 * parent and root are non-null; name, path and metadata may be null.
 */
interface FileNode {

    val name: String?

    val path: String?

    val metadata: DrawableProvider?

    fun rename(newValue: String?)

    fun isDirectory(): Boolean

    val size: Long

    val parent: FileNode

    val title: String

    val root: FileNode
}
