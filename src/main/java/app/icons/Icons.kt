/*
 * Turns raw SVG resource names into tinted drawables or bitmaps and puts them on views. The static
 * methods of Icons forward to one shared IconResolver. The resolver maps the name to a raw
 * resource id. From the IconTint and the current light/dark setting it picks a base colour, five
 * palette colours, a contrast colour and a shadow size, and passes them in a fixed order to
 * SvgBitmaps. The view setters clear a view's tint list before installing a tintable SvgDrawable,
 * so the drawable's own colours show.
 */
package app.icons

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.graphics.drawable.WrappedDrawable
import androidx.core.widget.TextViewCompat

import com.google.android.material.button.MaterialButton
import com.seldezo.ui.ImageButtonEx
import com.seldezo.ui.ImageViewEx
import com.seldezo.ui.ProfileImageView
import com.seldezo.ui.TextViewEx

import app.ui.AppGlobals
import app.ui.ColorIds
import com.ibnux.banten.R.dimen as IconDimens

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

object Icons {

    /**
     * The only resolver instance. DrawableLoader and every static helper below go through it.
     * IconResolver has no fields, so sharing it carries no per-call state.
     */
    @JvmField
    val cache = IconResolver()

    /**
     * Uses the DEFAULT tint, size 0, no colour override and the cache flag set.
     */
    @JvmStatic
    fun getDrawable(iconName: String?): Drawable? = cache.getDrawable(iconName)

    /**
     * Overload that forwards to getDrawableForStyle with the same arguments.
     */
    @JvmStatic
    fun getDrawable(iconName: String?, style: IconTint?): Drawable? = getDrawableForStyle(iconName, style)

    @JvmStatic
    fun getDrawableForStyle(iconName: String?, style: IconTint?): Drawable? =
        cache.getDrawableForStyle(iconName, style)

    /**
     * dp is passed through as the size argument of SvgBitmaps.createDrawable.
     */
    @JvmStatic
    fun getDrawableForSize(iconName: String?, style: IconTint?, dp: Int): Drawable? =
        cache.getDrawableForSize(iconName, style, dp)

    /**
     * True only for an SvgDrawable that is not rasterized, after peeling off any WrappedDrawable
     * layers.
     */
    @JvmStatic
    @SuppressLint("RestrictedApi")
    fun isTintable(drawable: Drawable?): Boolean = cache.isTintable(drawable)

    /**
     * A null view is ignored.
     */
    @JvmStatic
    fun clearTint(view: View?) = cache.clearViewTint(view)

    @JvmStatic
    fun setDrawable(view: View?, iconName: String?): Boolean =
        cache.setDrawable(view, iconName)

    /**
     * Size 0 is passed, the same as the plain setDrawable path but with a caller-chosen tint.
     */
    @JvmStatic
    fun setDrawableForStyle(view: View?, iconName: String?, style: IconTint?): Boolean =
        cache.setViewDrawable(view, iconName, style, 0)

    @JvmStatic
    fun setDrawableForSize(view: View?, iconName: String?, style: IconTint?, dp: Int): Boolean =
        cache.setViewDrawable(view, iconName, style, dp)

    /**
     * Passes a null colour, so setTextIcon takes the getDrawableForSize path. Only the start
     * compound drawable is replaced.
     */
    @JvmStatic
    fun setTextDrawable(view: TextView?, iconName: String?): Boolean =
        cache.setTextIcon(view, iconName, IconTint.DEFAULT, 0, null)

    @JvmStatic
    fun setTextDrawableForStyle(view: TextView?, iconName: String?, style: IconTint?): Boolean =
        cache.setTextIcon(view, iconName, style, 0, null)

    @JvmStatic
    fun setTextDrawableForSize(view: TextView?, iconName: String?, style: IconTint?, size: Int): Boolean =
        cache.setTextIcon(view, iconName, style, size, null)

    /**
     * Holds an icon name and tint together. It has no behaviour of its own.
     */
    class ThemedIcon(val name: String?, val theme: IconTint?)

    /**
     * Every colour getter calls isLightTheme again on each call, so a drawable built after the
     * setting changes gets the new colours without resetting anything here.
     */
    class IconResolver {

        // A null tint makes every colour and the shadow size 0, and the cache flag is false for
        // this drawable.
        fun getLogoDrawable(): Drawable? = buildDrawable("logo", null, 0, 0, false)

        fun getDrawable(iconName: String?): Drawable? {
            return buildDrawable(iconName, IconTint.DEFAULT, 0, 0, true)
        }

        fun getDrawableForStyle(iconName: String?, iconTint: IconTint?): Drawable? {
            return buildDrawable(iconName, iconTint, 0, 0, true)
        }

        fun getDrawableForSize(iconName: String?, iconTint: IconTint?, dp: Int): Drawable? {
            return buildDrawable(iconName, iconTint, dp, 0, true)
        }

        // A non-zero colour replaces only the base colour. The five palette colours, the contrast
        // colour and the shadow still come from iconTint.
        fun getDrawableForColor(iconName: String?, iconTint: IconTint?, dp: Int, color: Int): Drawable? =
            buildDrawable(iconName, iconTint, dp, color, true)

        // Same arguments as getDrawableForColor, but with the cache flag false.
        fun getDrawableNoCache(iconName: String?, iconTint: IconTint?, size: Int, color: Int): Drawable? {
            return buildDrawable(iconName, iconTint, size, color, false)
        }

        // The argument order must match SvgBitmaps.createDrawable: base, orange, green, blue,
        // grey, red, contrast, shadow, size, context, resource id, cache flag. Worked example:
        // WHITE_WITH_SHADOW with overrideColor 0 gives base ic_white, contrast ic_black, and a
        // shadow read from icon_shadow_size.
        private fun buildDrawable(iconName: String?, iconTint: IconTint?, size: Int, overrideColor: Int, cache: Boolean): Drawable? {
            return SvgBitmaps.createDrawable(
                if (overrideColor != 0) overrideColor else getBaseColor(iconTint),
                getOrangeColor(iconTint),
                getGreenColor(iconTint),
                getBlueColor(iconTint),
                getGreyColor(iconTint),
                getRedColor(iconTint),
                getContrastColor(iconTint),
                getShadowSize(iconTint),
                size, AppGlobals.appContext, getResourceId(iconName),
                cache
            )
        }

        // Null or empty names give 0 without a lookup. Other names are looked up as type "raw" in
        // the app package, and Resources.getIdentifier also returns 0 for an unknown name.
        private fun getResourceId(iconName: String?): Int {
            return if (iconName.isNullOrEmpty())
                0
            else AppGlobals.appContext.resources.getIdentifier(iconName, "raw", AppGlobals.appContext.packageName)
        }

        // Returns false only for a null view. A null drawable is still applied and counts as
        // success.
        private fun applyToView(view: View?, drawable: Drawable?): Boolean {
            if (view == null) {
                return false
            }
            // The four custom view classes keep their tint. Other views lose theirs only when the
            // drawable is a non-rasterized SvgDrawable, so a bitmap or other drawable keeps
            // whatever tint the view has.
            if (view !is ImageViewEx && view !is ImageButtonEx && view !is TextViewEx && view !is ProfileImageView && isTintable(drawable)) {
                clearViewTint(view)
            }
            // The checks run in order: ImageView subclasses get setImageDrawable, MaterialButton
            // gets its icon, and any other view gets the drawable as its background through the
            // deprecated setBackgroundDrawable.
            if (view is ImageView) {
                view.setImageDrawable(drawable)
            } else if (view is MaterialButton) {
                view.icon = drawable
            } else {
                view.setBackgroundDrawable(drawable)
            }
            return true
        }

        // A null colour chooses getDrawableForSize. Any non-null colour, even 0, chooses
        // getDrawableForColor, where 0 falls back to the tint's base colour. Worked example: color
        // 0 with BLUE gives the same base colour as color null. A null view returns false and
        // leaves everything unchanged.
        fun setTextIcon(view: TextView?, iconName: String?, iconTint: IconTint?, size: Int, color: Int?): Boolean {
            if (view == null) {
                return false
            }
            val drawable = if (color != null) getDrawableForColor(iconName, iconTint, size, color)
            else getDrawableForSize(iconName, iconTint, size)
            // The current relative drawables are read first so that top, end and bottom (indices 1
            // to 3) are passed back unchanged and only start (index 0) is replaced.
            val d = TextViewCompat.getCompoundDrawablesRelative(view)
            // TextViewEx is the one text view class whose tint is kept. Other text views are
            // cleared only when the new drawable is a non-rasterized SvgDrawable.
            if (view !is TextViewEx && isTintable(drawable)) {
                clearViewTint(view)
            }
            // A null drawable here removes the start icon, and the call still returns true.
            TextViewCompat.setCompoundDrawablesRelative(view, drawable, d[1], d[2], d[3])
            return true
        }

        // Null-safe wrapper, so every caller can pass a view that may be null.
        fun clearViewTint(view: View?) {
            if (view == null) {
                return
            }
            SvgBitmaps.clearTintList(view)
        }

        fun setDrawable(view: View?, iconName: String?) = setViewDrawable(view, iconName, IconTint.DEFAULT, 0)

        fun setDrawableForStyle(view: View?, iconName: String?, style: IconTint?) =
            setViewDrawable(view, iconName, style, 0)

        // A null view returns false before any drawable is built, so no resource lookup happens
        // for it.
        fun setViewDrawable(view: View?, iconName: String?, style: IconTint?, size: Int): Boolean {
            return if (view == null) false else applyToView(
                view,
                getDrawableForSize(iconName, style, size)
            )
        }

        // Builds an SvgDrawable straight from the given bytes instead of a resource id. The tint
        // is null, so every colour argument is 0 and the shadow is 0f. The drawable is wrapped
        // with DrawableCompat.wrap; isTintable unwraps WrappedDrawable, so the wrapped result is
        // still treated as tintable when not rasterized.
        fun applySvg(view: View?, data: ByteArray): Boolean {
            if (view == null) {
                return false
            }
            val svgBitmaps = SvgBitmaps
            val d = DrawableCompat.wrap(
                SvgDrawable(
                    getBaseColor(null),
                    getOrangeColor(null),
                    getGreenColor(null),
                    getBlueColor(null),
                    getGreyColor(null),
                    getRedColor(null),
                    getContrastColor(null),
                    getShadowSize(null),
                    AppGlobals.appContext, data
                )
            )
            return applyToView(view, d)
        }

        @SuppressLint("RestrictedApi")
        fun isTintable(drawable: Drawable?): Boolean {
            var d = drawable
            // Drawables can be wrapped more than once, so the loop unwraps until it reaches a
            // drawable that is not a WrappedDrawable.
            while (d is WrappedDrawable) {
                d = d.wrappedDrawable
            }
            // Null and every drawable class other than SvgDrawable give false.
            return if (d is SvgDrawable) {
                !d.isRasterized
            } else false
        }

        // The tint is always DARK and the icon is always the raw resource
        // "ic_status_user_offline". An iconColor of 0 falls back to the DARK base colour
        // (ic_dark); any other value replaces only the base colour.
        fun getColorBitmap(size: Int, iconColor: Int): Bitmap? {
            val iconTint = IconTint.DARK
            return SvgBitmaps.get(
                if (iconColor == 0) getBaseColor(iconTint) else iconColor,
                getOrangeColor(iconTint),
                getGreenColor(iconTint),
                getBlueColor(iconTint),
                getGreyColor(iconTint),
                getRedColor(iconTint),
                getContrastColor(iconTint),
                getShadowSize(iconTint),
                size, AppGlobals.appContext,
                getResourceId("ic_status_user_offline")
            )
        }

        // Uses SvgBitmaps.get, which takes no cache flag. dp goes in the size position, and the
        // colours come purely from iconTint.
        fun getBitmap(iconName: String?, iconTint: IconTint?, dp: Int): Bitmap? {
            return SvgBitmaps.get(
                getBaseColor(iconTint),
                getOrangeColor(iconTint),
                getGreenColor(iconTint),
                getBlueColor(iconTint),
                getGreyColor(iconTint),
                getRedColor(iconTint),
                getContrastColor(iconTint),
                getShadowSize(iconTint),
                dp, AppGlobals.appContext, getResourceId(iconName)
            )
        }

        // Read from config on every call rather than stored, so each colour lookup sees the
        // current value.
        fun isLightTheme(): Boolean = AppGlobals.config.booleanEntryAlias().value

        // Null gives 0. The when must be exhaustive over IconTint, so a new enum constant will not
        // compile until every colour getter here handles it.
        fun getBaseColor(iconTint: IconTint?): Int {
            if (iconTint == null) {
                return 0
            }
            val colorId: Int = when (iconTint) {
                // Theme-following tints choose the light resource in a light theme, and the
                // _INVERSE forms swap. For example, in a light theme DEFAULT gives ic_light and
                // DEFAULT_INVERSE gives ic_dark. DEFAULT_PASTEL uses the same base colour as
                // DEFAULT.
                IconTint.DEFAULT -> if (isLightTheme()) ColorIds.ic_light else ColorIds.ic_dark
                IconTint.DEFAULT_INVERSE -> if (isLightTheme()) ColorIds.ic_dark else ColorIds.ic_light
                IconTint.DEFAULT_PRIMARY -> if (isLightTheme()) ColorIds.ic_primary_light else ColorIds.ic_primary_dark
                IconTint.DEFAULT_PRIMARY_INVERSE -> if (isLightTheme()) ColorIds.ic_primary_dark else ColorIds.ic_primary_light
                IconTint.DEFAULT_SECONDARY -> if (isLightTheme()) ColorIds.ic_secondary_light else ColorIds.ic_secondary_dark
                IconTint.DEFAULT_SECONDARY_INVERSE -> if (isLightTheme()) ColorIds.ic_secondary_dark else ColorIds.ic_secondary_light
                IconTint.DEFAULT_PASTEL -> if (isLightTheme()) ColorIds.ic_light else ColorIds.ic_dark
                IconTint.APPBAR -> if (isLightTheme()) ColorIds.ic_appbar_light else ColorIds.ic_appbar_dark
                IconTint.APPBAR_INVERSE -> if (isLightTheme()) ColorIds.ic_appbar_dark else ColorIds.ic_appbar_light
                // The shadow and glow variants share the plain white or black base colour. They
                // differ only in the contrast colour and shadow size.
                IconTint.WHITE, IconTint.WHITE_WITH_SHADOW -> ColorIds.ic_white
                IconTint.BLACK, IconTint.BLACK_WITH_GLOW -> ColorIds.ic_black
                IconTint.DARK -> ColorIds.ic_dark
                IconTint.LIGHT -> ColorIds.ic_light
                IconTint.DARK_SECONDARY -> ColorIds.ic_secondary_dark
                IconTint.LIGHT_SECONDARY -> ColorIds.ic_secondary_light
                // Each family's base tint follows the theme, while its _DARK and _LIGHT shades are
                // fixed whatever the theme.
                IconTint.ORANGE -> if (isLightTheme()) ColorIds.ic_orange_light else ColorIds.ic_orange_dark
                IconTint.ORANGE_DARK -> ColorIds.ic_orange_dark
                IconTint.ORANGE_LIGHT -> ColorIds.ic_orange_light
                IconTint.GREEN -> if (isLightTheme()) ColorIds.ic_green_light else ColorIds.ic_green_dark
                IconTint.GREEN_DARK -> ColorIds.ic_green_dark
                IconTint.GREEN_LIGHT -> ColorIds.ic_green_light
                IconTint.TEAL -> if (isLightTheme()) ColorIds.ic_teal_light else ColorIds.ic_teal_dark
                IconTint.TEAL_DARK -> ColorIds.ic_teal_dark
                IconTint.TEAL_LIGHT -> ColorIds.ic_teal_light
                IconTint.BLUE -> if (isLightTheme()) ColorIds.ic_blue_light else ColorIds.ic_blue_dark
                IconTint.BLUE_DARK -> ColorIds.ic_blue_dark
                IconTint.BLUE_LIGHT -> ColorIds.ic_blue_light
                IconTint.GREY -> if (isLightTheme()) ColorIds.ic_grey_light else ColorIds.ic_grey_dark
                IconTint.GREY_DARK -> ColorIds.ic_grey_dark
                IconTint.GREY_LIGHT -> ColorIds.ic_grey_light
                IconTint.RED -> if (isLightTheme()) ColorIds.ic_red_light else ColorIds.ic_red_dark
                IconTint.RED_DARK -> ColorIds.ic_red_dark
                IconTint.RED_LIGHT -> ColorIds.ic_red_light
            }
            // Resolves the resource id to an ARGB int with the single-argument getColor. A missing
            // id throws Resources.NotFoundException.
            return AppGlobals.appContext.resources.getColor(colorId)
        }

        // The orange, blue, green, grey and red getters share one shape. Theme-following tints
        // pick the light or dark palette by theme, and inverse tints flip it. The WHITE/DARK/_DARK
        // group always gets the dark palette entry, and the BLACK/LIGHT/_LIGHT group always gets
        // the light one.
        fun getOrangeColor(iconTint: IconTint?): Int {
            if (iconTint == null) {
                return 0
            }
            val colorId: Int = when (iconTint) {
                IconTint.DEFAULT, IconTint.DEFAULT_PRIMARY, IconTint.DEFAULT_SECONDARY, IconTint.APPBAR, IconTint.ORANGE, IconTint.GREEN, IconTint.TEAL, IconTint.BLUE, IconTint.GREY, IconTint.RED -> if (isLightTheme()) ColorIds.ic_orange_light else ColorIds.ic_orange_dark
                // Only DEFAULT_PASTEL uses the pastel resources, and only in the orange, blue and
                // red getters.
                IconTint.DEFAULT_PASTEL -> if (isLightTheme()) ColorIds.ic_orange_pastel_light else ColorIds.ic_orange_pastel_dark
                IconTint.DEFAULT_INVERSE, IconTint.DEFAULT_PRIMARY_INVERSE, IconTint.DEFAULT_SECONDARY_INVERSE, IconTint.APPBAR_INVERSE -> if (isLightTheme()) ColorIds.ic_orange_dark else ColorIds.ic_orange_light
                // WHITE pairs with the dark palette entries and BLACK with the light ones,
                // matching DARK and LIGHT respectively.
                IconTint.WHITE, IconTint.WHITE_WITH_SHADOW, IconTint.DARK, IconTint.DARK_SECONDARY, IconTint.ORANGE_DARK, IconTint.GREEN_DARK, IconTint.TEAL_DARK, IconTint.BLUE_DARK, IconTint.GREY_DARK, IconTint.RED_DARK -> ColorIds.ic_orange_dark
                IconTint.BLACK, IconTint.BLACK_WITH_GLOW, IconTint.LIGHT, IconTint.LIGHT_SECONDARY, IconTint.ORANGE_LIGHT, IconTint.GREEN_LIGHT, IconTint.TEAL_LIGHT, IconTint.BLUE_LIGHT, IconTint.GREY_LIGHT, IconTint.RED_LIGHT -> ColorIds.ic_orange_light
            }
            return AppGlobals.appContext.resources.getColor(colorId)
        }

        fun getBlueColor(iconTint: IconTint?): Int {
            if (iconTint == null) {
                return 0
            }
            val colorId: Int = when (iconTint) {
                IconTint.DEFAULT, IconTint.DEFAULT_PRIMARY, IconTint.DEFAULT_SECONDARY, IconTint.APPBAR, IconTint.ORANGE, IconTint.GREEN, IconTint.TEAL, IconTint.BLUE, IconTint.GREY, IconTint.RED -> if (isLightTheme()) ColorIds.ic_blue_light else ColorIds.ic_blue_dark
                IconTint.DEFAULT_INVERSE, IconTint.DEFAULT_PRIMARY_INVERSE, IconTint.DEFAULT_SECONDARY_INVERSE, IconTint.APPBAR_INVERSE -> if (isLightTheme()) ColorIds.ic_blue_dark else ColorIds.ic_blue_light
                IconTint.DEFAULT_PASTEL -> if (isLightTheme()) ColorIds.ic_blue_pastel_light else ColorIds.ic_blue_pastel_dark
                IconTint.WHITE, IconTint.WHITE_WITH_SHADOW, IconTint.DARK, IconTint.DARK_SECONDARY, IconTint.ORANGE_DARK, IconTint.GREEN_DARK, IconTint.TEAL_DARK, IconTint.BLUE_DARK, IconTint.GREY_DARK, IconTint.RED_DARK -> ColorIds.ic_blue_dark
                IconTint.BLACK, IconTint.BLACK_WITH_GLOW, IconTint.LIGHT, IconTint.LIGHT_SECONDARY, IconTint.ORANGE_LIGHT, IconTint.GREEN_LIGHT, IconTint.TEAL_LIGHT, IconTint.BLUE_LIGHT, IconTint.GREY_LIGHT, IconTint.RED_LIGHT -> ColorIds.ic_blue_light
            }
            return AppGlobals.appContext.resources.getColor(colorId)
        }

        fun getGreenColor(iconTint: IconTint?): Int {
            if (iconTint == null) {
                return 0
            }
            val colorId: Int = when (iconTint) {
                IconTint.DEFAULT, IconTint.DEFAULT_PRIMARY, IconTint.DEFAULT_SECONDARY, IconTint.APPBAR, IconTint.ORANGE, IconTint.GREEN, IconTint.TEAL, IconTint.BLUE, IconTint.GREY, IconTint.RED -> if (isLightTheme()) ColorIds.ic_green_light else ColorIds.ic_green_dark
                IconTint.DEFAULT_INVERSE, IconTint.DEFAULT_PRIMARY_INVERSE, IconTint.DEFAULT_SECONDARY_INVERSE, IconTint.APPBAR_INVERSE -> if (isLightTheme()) ColorIds.ic_green_dark else ColorIds.ic_green_light
                // Unlike orange, blue and red, green has no pastel resource here, so
                // DEFAULT_PASTEL gets the ordinary theme-following green.
                IconTint.DEFAULT_PASTEL -> if (isLightTheme()) ColorIds.ic_green_light else ColorIds.ic_green_dark
                IconTint.WHITE, IconTint.WHITE_WITH_SHADOW, IconTint.DARK, IconTint.DARK_SECONDARY, IconTint.ORANGE_DARK, IconTint.GREEN_DARK, IconTint.TEAL_DARK, IconTint.BLUE_DARK, IconTint.GREY_DARK, IconTint.RED_DARK -> ColorIds.ic_green_dark
                IconTint.BLACK, IconTint.BLACK_WITH_GLOW, IconTint.LIGHT, IconTint.LIGHT_SECONDARY, IconTint.ORANGE_LIGHT, IconTint.GREEN_LIGHT, IconTint.TEAL_LIGHT, IconTint.BLUE_LIGHT, IconTint.GREY_LIGHT, IconTint.RED_LIGHT -> ColorIds.ic_green_light
            }
            return AppGlobals.appContext.resources.getColor(colorId)
        }

        fun getGreyColor(iconTint: IconTint?): Int {
            if (iconTint == null) {
                return 0
            }
            val colorId: Int = when (iconTint) {
                IconTint.DEFAULT, IconTint.DEFAULT_PRIMARY, IconTint.DEFAULT_SECONDARY, IconTint.APPBAR, IconTint.ORANGE, IconTint.GREEN, IconTint.TEAL, IconTint.BLUE, IconTint.GREY, IconTint.RED -> if (isLightTheme()) ColorIds.ic_grey_light else ColorIds.ic_grey_dark
                IconTint.DEFAULT_INVERSE, IconTint.DEFAULT_PRIMARY_INVERSE, IconTint.DEFAULT_SECONDARY_INVERSE, IconTint.APPBAR_INVERSE -> if (isLightTheme()) ColorIds.ic_grey_dark else ColorIds.ic_grey_light
                // Grey likewise treats DEFAULT_PASTEL as the ordinary theme-following grey.
                IconTint.DEFAULT_PASTEL -> if (isLightTheme()) ColorIds.ic_grey_light else ColorIds.ic_grey_dark
                IconTint.WHITE, IconTint.WHITE_WITH_SHADOW, IconTint.DARK, IconTint.DARK_SECONDARY, IconTint.ORANGE_DARK, IconTint.GREEN_DARK, IconTint.TEAL_DARK, IconTint.BLUE_DARK, IconTint.GREY_DARK, IconTint.RED_DARK -> ColorIds.ic_grey_dark
                IconTint.BLACK, IconTint.BLACK_WITH_GLOW, IconTint.LIGHT, IconTint.LIGHT_SECONDARY, IconTint.ORANGE_LIGHT, IconTint.GREEN_LIGHT, IconTint.TEAL_LIGHT, IconTint.BLUE_LIGHT, IconTint.GREY_LIGHT, IconTint.RED_LIGHT -> ColorIds.ic_grey_light
            }
            return AppGlobals.appContext.resources.getColor(colorId)
        }

        fun getRedColor(iconTint: IconTint?): Int {
            if (iconTint == null) {
                return 0
            }
            val colorId: Int = when (iconTint) {
                IconTint.DEFAULT, IconTint.DEFAULT_PRIMARY, IconTint.DEFAULT_SECONDARY, IconTint.APPBAR, IconTint.ORANGE, IconTint.GREEN, IconTint.TEAL, IconTint.BLUE, IconTint.GREY, IconTint.RED -> if (isLightTheme()) ColorIds.ic_red_light else ColorIds.ic_red_dark
                IconTint.DEFAULT_INVERSE, IconTint.DEFAULT_PRIMARY_INVERSE, IconTint.DEFAULT_SECONDARY_INVERSE, IconTint.APPBAR_INVERSE -> if (isLightTheme()) ColorIds.ic_red_dark else ColorIds.ic_red_light
                // Red, like orange and blue, switches to its pastel resources for DEFAULT_PASTEL.
                IconTint.DEFAULT_PASTEL -> if (isLightTheme()) ColorIds.ic_red_pastel_light else ColorIds.ic_red_pastel_dark
                IconTint.WHITE, IconTint.WHITE_WITH_SHADOW, IconTint.DARK, IconTint.DARK_SECONDARY, IconTint.ORANGE_DARK, IconTint.GREEN_DARK, IconTint.TEAL_DARK, IconTint.BLUE_DARK, IconTint.GREY_DARK, IconTint.RED_DARK -> ColorIds.ic_red_dark
                IconTint.BLACK, IconTint.BLACK_WITH_GLOW, IconTint.LIGHT, IconTint.LIGHT_SECONDARY, IconTint.ORANGE_LIGHT, IconTint.GREEN_LIGHT, IconTint.TEAL_LIGHT, IconTint.BLUE_LIGHT, IconTint.GREY_LIGHT, IconTint.RED_LIGHT -> ColorIds.ic_red_light
            }
            return AppGlobals.appContext.resources.getColor(colorId)
        }

        // Non-zero only for the two outlined tints: WHITE_WITH_SHADOW gets black and
        // BLACK_WITH_GLOW gets white. Every other tint, and null, gives 0.
        fun getContrastColor(iconTint: IconTint?) =
            when (iconTint) {
                null -> 0
                IconTint.WHITE_WITH_SHADOW -> AppGlobals.appContext.resources.getColor(ColorIds.ic_black)
                IconTint.BLACK_WITH_GLOW -> AppGlobals.appContext.resources.getColor(ColorIds.ic_white)
                else -> 0
            }

        // Only WHITE_WITH_SHADOW and BLACK_WITH_GLOW get a shadow. Its size is read from the
        // icon_shadow_size dimension in pixels.
        fun getShadowSize(iconTint: IconTint?) =
            when (iconTint) {
                null -> 0.0f
                IconTint.WHITE_WITH_SHADOW, IconTint.BLACK_WITH_GLOW -> {
                    val shadowSize = IconDimens.icon_shadow_size
                    // A zero resource id is treated as no shadow without touching Resources.
                    if (shadowSize == 0) 0f else getDimension(shadowSize)
                }
                else -> 0.0f
            }

        // Resources.getDimension returns the value scaled to pixels for the current density. Any
        // exception is swallowed and gives 0f, so a missing dimension means no shadow instead of a
        // crash.
        private fun getDimension(id: Int): Float {
            val r = AppGlobals.appContext.resources
            if (r != null) {
                try {
                    return r.getDimension(id)
                } catch (ignore: Throwable) {
                }
            }
            return 0f
        }
    }
}
