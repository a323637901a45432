/*
 * Compresses a bitmap into large or thumbnail bytes; either may be null.
 */
package app.profile

import android.graphics.Bitmap

interface ProfilePictureEncoder {
    fun compressLarge(bitmap: Bitmap?): ByteArray?
    fun compressThumb(bitmap: Bitmap?): ByteArray?
}
