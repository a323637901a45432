package app.icons

/**
 * A reference-counted image: each addRef is matched by one release. name, path and metadata may
 * be null.
 */
interface FileNode {

    val name: String?

    val path: String?

    val metadata: DrawableProvider?

    fun rename(newValue: String?)

    fun isDirectory(): Boolean

    val size: Long

    /**
     * Takes one more reference and returns this node.
     */
    fun addRef(): FileNode

    val title: String

    fun release()
}
