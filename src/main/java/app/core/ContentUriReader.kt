/*
 * Reads everything behind a content URI as text, copying it in 20000-byte chunks into a growing
 * buffer. Any failure to open or read becomes a RuntimeException carrying the cause's class and
 * message.
 */
package app.core

import android.content.Context
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.InputStream

object ContentUriReader {
    @JvmStatic
    fun readUriText(context: Context, uri: Uri): String {
        val stream: InputStream?
        try {
            stream = context.contentResolver.openInputStream(uri)
        } catch (e: Throwable) {
            throw RuntimeException("an error when opening content URI (${e.javaClass.name}: ${e.message})")
        }
        if (stream == null) { throw RuntimeException("can't open content URI") }
        val buffer = ByteArrayOutputStream(40000)
        val temp = ByteArray(20000)
        try {
            var size = stream.read(temp)
            while (size != -1) {
                buffer.write(temp, 0, size)
                size = stream.read(temp)
            }
        } catch (e: Throwable) {
            throw RuntimeException("can't read content URI (${e.javaClass.name}: ${e.message})")
        } finally {
            try { stream.close() } catch (e: Exception) { }
        }
        // Decoding as UTF-8 waits until all bytes are in, so a multi-byte character split across
        // two chunks still decodes whole.
        val bytes = buffer.toByteArray()
        return String(bytes, Charsets.UTF_8)
    }
}
