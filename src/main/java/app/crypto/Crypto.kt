package app.crypto

import java.security.MessageDigest

/**
 * Hashing for signed team API requests: the SHA-256 of a text's UTF-8 bytes, written as lowercase
 * hex for signing.
 */
class Crypto {
    fun getSha256(text: String): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))

    fun bytesToHex(bytes: ByteArray): String =
        bytes.joinToString("") { String.format("%02x", it.toInt() and 0xff) }
}
