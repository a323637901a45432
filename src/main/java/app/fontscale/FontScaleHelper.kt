package app.fontscale

import android.content.Context
import android.provider.Settings
import android.util.DisplayMetrics
import app.ui.AppGlobals
import kotlin.math.abs

/**
 * Utilities for working with the font scale functionality.
 */
class FontScaleHelper {
    /**
     * Calculates the application's global font scale.
     */
    companion object FontScaler {
        /**
         * The scaler as the application start reaches it (FontScaleHelper.scaler.apply).
         */
        @JvmField
        val scaler: FontScaler = this

        fun apply(context: Context): Float = applyFontScale(context)

        /**
         * Calculates and updates font scale of the given context.
         */
        @JvmStatic
        fun applyFontScale(context: Context): Float {
            val config = context.resources.configuration
            val scale = getFontScale(context)
            config.fontScale = scale
            val cm = DisplayMetrics()
            // Works on a copy so the resources' own metrics object is not modified.
            cm.setTo(context.resources.displayMetrics)
            // scaledDensity drives sp units, so text follows the combined scale.
            cm.scaledDensity = cm.density * scale
            context.resources.updateConfiguration(config, cm)
            return scale
        }

        /**
         * Determines if the given scale differs from the currently calculated scale.
         */
        @JvmStatic
        fun isScaleChanged(context: Context, currentScale: Float): Boolean {
            // The tolerance absorbs float rounding between equal computations.
            return abs(currentScale - getFontScale(context)) >= 0.001f
        }

        /**
         * Calculates the font scale.
         */
        @JvmStatic
        fun getFontScale(context: Context): Float {
            // The app setting is a percent offset: 20 gives 1.2. With a system scale of 1.15 the
            // result is 1.38.
            val appScale = 1f + AppGlobals.config.intEntryAAlias().value
                .toFloat() / 100
            // Falls back to 1 when the system font scale is unset.
            val systemScale = Settings.System.getFloat(context.contentResolver, Settings.System.FONT_SCALE, 1f)
            return appScale * systemScale
        }
    }
}
