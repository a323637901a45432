package app.types

/**
 * Subclasses IllegalStateException, so existing catches of that type also catch it.
 */
class MessageStateException(message: String): IllegalStateException(message) {

}
