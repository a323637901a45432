/*
 * Supplies profile-icon colours for light and dark themes: a colour picked from a palette by
 * hashing a string key, fixed grey base colours, and secondary colours. Until setResources loads
 * the app's colour resources, every palette holds a single white or black entry, so each key gets
 * the same colour. Palette picks and base colours use the values cached by the last setResources
 * call, while the secondary getters read resources on every call. All of this state is shared by
 * every caller of the object.
 */
package app.profile

import android.content.res.Resources
import android.graphics.Color
import app.util2.StringUtils
import com.ibnux.banten.R

object ProfileIconColors {
    /**
     * Grey base colours; these white and black defaults stay until a non-null setResources call
     * overwrites them.
     */
    private var backgroundLight = Color.WHITE
    private var foregroundLight = Color.BLACK
    private var backgroundDark = Color.BLACK
    private var foregroundDark = Color.WHITE
    private var resources: Resources? = null
    /**
     * Palettes start with one entry so hashIndex is never given a size of zero; the light and dark
     * palettes of each kind are only replaced together.
     */
    private var lightBackgroundPalette: IntArray = intArrayOf(Color.WHITE)
    private var lightForegroundPalette: IntArray = intArrayOf(Color.BLACK)
    private var darkBackgroundPalette: IntArray = intArrayOf(Color.BLACK)
    private var darkForegroundPalette: IntArray = intArrayOf(Color.WHITE)

    @JvmStatic
    fun setResources(latestResources: Resources?) {
        // A null argument clears resources, which makes the secondary getters fall back to the
        // base colours, but the cached base colours and palettes keep their previous values.
        resources = latestResources
        resources?.let {
            backgroundDark = it.getColor(R.color.profile_icon_background_grey_dark)
            backgroundLight = it.getColor(R.color.profile_icon_background_grey_light)
            foregroundDark = it.getColor(R.color.profile_icon_foreground_grey_dark)
            foregroundLight = it.getColor(R.color.profile_icon_foreground_grey_light)

            val lightBackgrounds = it.getIntArray(R.array.profile_icon_background_light)
            val darkBackgrounds = it.getIntArray(R.array.profile_icon_background_dark)
            val lightForegrounds = it.getIntArray(R.array.profile_icon_foreground_light)
            val darkForegrounds = it.getIntArray(R.array.profile_icon_foreground_dark)

            // Light and dark arrays are accepted only as a pair of equal, non-zero length, so a
            // key's index means the same slot in both themes; otherwise the previous pair stays.
            // Example: 8 light and 7 dark backgrounds keep the old palettes.
            if (lightBackgrounds.isNotEmpty() && lightBackgrounds.size == darkBackgrounds.size) {
                lightBackgroundPalette = lightBackgrounds
                darkBackgroundPalette = darkBackgrounds
            }

            // Foregrounds are checked separately, so their size may differ from the backgrounds
            // and one key can land on different slots in the two.
            if (lightForegrounds.isNotEmpty() && lightForegrounds.size == darkForegrounds.size) {
                lightForegroundPalette = lightForegrounds
                darkForegroundPalette = darkForegrounds
            }
        }
    }

    @JvmStatic
    fun pickBackgroundColor(stringKey: String?, forLightTheme: Boolean): Int {
        val backgroundPalette = if (forLightTheme) {
            lightBackgroundPalette
        } else {
            darkBackgroundPalette
        }
        // The index uses this palette's own size: key "ab" with 8 colours gives (97 + 98) % 8 = 3.
        return backgroundPalette[hashIndex(stringKey, backgroundPalette.size)]
    }

    @JvmStatic
    fun pickForegroundColor(stringKey: String?, forLightTheme: Boolean): Int {
        val foregroundPalette = if (forLightTheme) {
            lightForegroundPalette
        } else {
            darkForegroundPalette
        }
        return foregroundPalette[hashIndex(stringKey, foregroundPalette.size)]
    }

    @JvmStatic
    fun getBaseBackground(forLightTheme: Boolean): Int {
        return if (forLightTheme) backgroundLight else backgroundDark
    }

    @JvmStatic
    fun getBaseForeground(forLightTheme: Boolean): Int {
        return if (forLightTheme) foregroundLight else foregroundDark
    }

    @JvmStatic
    fun getSecondaryBackground(forLightTheme: Boolean): Int {
        val resId = if (forLightTheme) {
            R.color.profile_icon_background_2_light
        } else {
            R.color.profile_icon_background_2_dark
        }
        // Reads the resource on every call; with no resources set, it returns the cached base
        // background instead.
        return resources?.getColor(resId) ?: getBaseBackground(forLightTheme)
    }

    @JvmStatic
    fun getSecondaryForeground(forLightTheme: Boolean): Int {
        val resId = if (forLightTheme) {
            R.color.profile_icon_foreground_2_light
        } else {
            R.color.profile_icon_foreground_2_dark
        }
        return resources?.getColor(resId) ?: getBaseForeground(forLightTheme)
    }

    // The names the tile icons read the colours under: a contact's palette colours, the grey base
    // ones for the echo contact and the secondary ones for the news bot.
    @JvmStatic
    fun getBackgroundColor(stringKey: String?, forLightTheme: Boolean) = pickBackgroundColor(stringKey, forLightTheme)

    @JvmStatic
    fun getForegroundColor(stringKey: String?, forLightTheme: Boolean) = pickForegroundColor(stringKey, forLightTheme)

    @JvmStatic
    fun getEchoBackgroundColor(forLightTheme: Boolean) = getBaseBackground(forLightTheme)

    @JvmStatic
    fun getEchoForegroundColor(forLightTheme: Boolean) = getBaseForeground(forLightTheme)

    @JvmStatic
    fun getNewsBotBackgroundColor(forLightTheme: Boolean) = getSecondaryBackground(forLightTheme)

    @JvmStatic
    fun getNewsBotForegroundColor(forLightTheme: Boolean) = getSecondaryForeground(forLightTheme)

    /**
     * Sums the key's UTF-8 bytes and reduces the sum into the range 0 to paletteSize - 1; when
     * toUtf8Bytes gives null, the hash stays 0 and index 0 is chosen.
     */
    private fun hashIndex(stringKey: String?, paletteSize: Int): Int {
        var hash = 0
        val bytes = StringUtils.toUtf8Bytes(stringKey)
        if (bytes != null) {
            for (b in bytes) {
                // toInt sign-extends, so bytes of 0x80 and above turn negative and toChar maps
                // them into 0xFF80 to 0xFFFF; a byte of -61 adds 65475, while an ASCII byte adds
                // its plain value.
                hash += b.toInt().toChar().code
            }
        }
        // Many such large addends can overflow the Int sum to a negative value, which gives a
        // negative remainder that the next line shifts back into range, e.g. -5 % 8 = -5 becomes
        // 3.
        val position = hash % paletteSize
        return if (position < 0) position + paletteSize else position
    }
}
