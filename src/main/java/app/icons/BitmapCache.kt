/*
 * Keeps rendered bitmaps in one map keyed by a string built from theme, orientation, density,
 * opacity, id and colour list. Get, put and clear each lock that map. A stored null reads back the
 * same as a missing entry.
 */
package app.icons

import android.graphics.Bitmap

class BitmapCache {

    private val bitmaps = HashMap<String, Bitmap?>()

    private fun buildKey(theme: Int, orientation: Int, density: Int, opacity: Float, id: Int, colors: List<Int>): String {
        // Opacity is rounded to one decimal, so 0.46 and 0.54 both become "0.5" and share one key.
        val opacityText = String.format("%.1f", opacity)
        return "$theme-$orientation-$density-$opacityText-$id-$colors"
    }

    fun getBitmap(theme: Int, orientation: Int, density: Int, opacity: Float, id: Int, colors: List<Int>): Bitmap? {
        synchronized(bitmaps) {
            val key = buildKey(theme, orientation, density, opacity, id, colors)
            return bitmaps[key]
        }
    }

    fun putBitmap(theme: Int, orientation: Int, density: Int, opacity: Float, id: Int, colors: List<Int>, bitmap: Bitmap?) {
        synchronized(bitmaps) {
            val key = buildKey(theme, orientation, density, opacity, id, colors)
            bitmaps[key] = bitmap
        }
    }

    fun clear() {
        synchronized(bitmaps) {
            bitmaps.clear()
        }
    }
}
