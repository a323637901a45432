package json

/** JSON text that could not be read into, or written from, the requested type. */
class JsonException(cause: Throwable) : Exception(cause)
