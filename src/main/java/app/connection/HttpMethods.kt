package app.connection

/**
 * The request methods HttpClient passes by number: 1 post, 2 patch, 3 delete2, 4 put and
 * 5 openSession; 0 keeps the connection's default.
 */
object HttpMethods {
    @JvmStatic
    fun nameOf(method: Int): String = when (method) {
        1 -> "POST"
        2 -> "PATCH"
        3 -> "DELETE"
        4 -> "PUT"
        else -> "GET"
    }
}
