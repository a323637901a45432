/*
 * Turns SVG images into Android bitmaps and drawables, recoloring filled shapes as they render. A
 * ColorOverride is installed as the Svg's renderer. During each renderPicture call it rewrites
 * fill paints by element ID, and when rendering ends it writes the content size into a RectF the
 * caller owns. renderBitmap then scales that size to pixel dimensions. The indexed get path adds a
 * shared BitmapCache keyed by resource and colors. For images that fail, it stores a one-pixel
 * placeholder so they are not rendered again, and callers see that placeholder as null.
 * decodeBitmap renders raw bytes without caching, and createDrawable hands the work to
 * SvgDrawable.
 */
package app.icons

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.MaskFilter
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.widget.ImageViewCompat
import svg.Svg
import svg.SvgPicture
import svg.SvgRenderer

class SvgBitmaps {




    /**
     * The cache and placeholder below are static state shared by every caller, and the placeholder
     * is published under a lock for concurrent callers.
     */
    companion object SvgBitmapFactory {
    // --- Class SvgBitmapFactory start




        fun parseSvg(data: ByteArray): Svg? {
            // Any failure, whether decoding the bytes or parsing, comes back as null rather than
            // an exception, so callers need only a null check.
            val source: String?

            source = try { data.toString(Charsets.UTF_8) } catch (e: Throwable) { null }
            return try { Svg.fromString(source) } catch (e: Throwable) { null }
        }

        /**
         * The returned renderer keeps the RectF and overwrites it with the content width and
         * height at the end of each render until clearBounds is called, so pass a fresh RectF and
         * read it after renderPicture.
         */
        fun newRenderState(defaultColor: Int, orangeColor: Int, greenColor: Int, blueColor: Int, greenAltColor: Int, redColor: Int, bounds: RectF): ColorOverride {
            return ColorOverride(defaultColor, orangeColor, greenColor, blueColor, greenAltColor, redColor, bounds)
        }




        /**
         * Renders the primary picture, and optionally a blurred outline picture, through one
         * shared ColorOverride, then draws both into a new ARGB_8888 bitmap. Returns null for a
         * null SVG or when the computed pixel size is zero or less.
         */
        private fun renderBitmap(defaultColor: Int, orangeColor: Int, greenColor: Int, blueColor: Int, greenAltColor: Int, redColor: Int, overrideColor: Int, blurRadius: Float, size: Int, context: Context, svg: Svg?): Bitmap? {
            // Create the image, then draw it to a canvas, and return the bitmap.

            val picture: SvgPicture
            var overridePicture: SvgPicture?
            if (svg == null) {
                return null
            }
            val bounds = RectF()
            // bounds holds meaningful values only after renderPicture has run, because endRender
            // fills it.
            val renderState = newRenderState(defaultColor, orangeColor, greenColor, blueColor, greenAltColor, redColor, bounds)
            svg.renderer = renderState
            picture = svg.renderPicture()
            overridePicture = null

            // Optionally render a blurred outline in the override color as well.
            if ((overrideColor != 0) && (blurRadius > 0.01f)) {
                // The same render state is reused. The second pass swaps the default color for the
                // override color and turns on the outer blur, so every filled shape becomes an
                // opaque outline. Both conditions must hold; a blur radius of 0.01 or less skips
                // the outline.
                renderState.setDefaultColor(overrideColor)
                renderState.setBlurRadius(blurRadius)
                overridePicture = svg.renderPicture()
            }

            // Create the bitmap.
            val bitmapX: Int
            val bitmapY: Int
            val xSize = bounds.width()
            val ySize = bounds.height()
            // With a positive size the longer side becomes size pixels and results truncate. For
            // example, content 48×24 with size 96 gives scalar 48 and a 96×48 bitmap.
            if (size > 0) {
                // A zero width falls back to a size×size square. A zero height with a positive
                // width gives bitmapY 0 and hits the null return below.
                if ((xSize > 0f) && (ySize >= 0f)) {
                    // Maintain the aspect ratio.
                    val scalar: Float
                    scalar = Math.max(xSize, ySize)
                    bitmapX = (1f * size * xSize / scalar).toInt()
                    bitmapY = (1f * size * ySize / scalar).toInt()
                }
                else {
                    // Fall back to a square.
                    bitmapX = size
                    bitmapY = size
                }
            }
            else {
                // Maintain the size.
                val metrics = context.resources.displayMetrics
                // Without a size, the content size is treated as dp and converted with the screen
                // density; 24×24 at density 2.0 gives 48×48 pixels.
                bitmapX = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, xSize, metrics).toInt()
                bitmapY = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ySize, metrics).toInt()
            }
            if ((bitmapX <= 0) || (bitmapY <= 0)) {
                // Nothing to draw into.
                return null
            }
            val bitmap: Bitmap? = Bitmap.createBitmap(bitmapX, bitmapY, Bitmap.Config.ARGB_8888)
            if (bitmap == null) {
                // Should never happen.
                return null
            }

            // Render the image.
            val canvas = Canvas(bitmap)
            if (overridePicture != null) {
                // Render the outline first, beneath the primary image.
                overridePicture.setBounds(0, 0, bitmapX, bitmapY)
                overridePicture.draw(canvas)
            }

            // Render the primary image.
            picture.setBounds(0, 0, bitmapX, bitmapY)
            // Both pictures get the same bounds, so the outline lines up with the primary image.
            picture.draw(canvas)

            // Return the image.
            canvas.setBitmap(null)
            return bitmap
        }

        /**
         * Looks up or renders the bitmap for a resource. The cache lookup and store pass only the
         * resource ID, default color, override color, blur radius, size and the orange, green,
         * blue, green-alt and red colors.
         */
        operator fun get(defaultColor: Int, orangeColor: Int, greenColor: Int, blueColor: Int, greenAltColor: Int, redColor: Int, overrideColor: Int, blurRadius: Float, size: Int, context: Context, resourceID: Int): Bitmap? {

            // Returns null if the image could not be rendered.
            var bitmap: Bitmap?
            if (resourceID == 0) return null

            // Get the image bitmap for this resource ID.
            bitmap = sCache.getBitmap(resourceID, defaultColor, overrideColor, blurRadius, size, listOf(orangeColor, greenColor, blueColor, greenAltColor, redColor))
            // On a cache miss the SVG is loaded and rendered. Any load error becomes a null svg,
            // which renderBitmap turns into a null bitmap.
            if (bitmap == null) {
                var svg: Svg?

                // Load the SVG.
                svg = null
                if (resourceID != 0) {
                    try { svg = Svg.fromResource(context.resources, resourceID) } catch (e: Throwable) { svg = null }
                }

                // Render an image.
                bitmap = renderBitmap(defaultColor, orangeColor, greenColor, blueColor, greenAltColor, redColor, overrideColor, blurRadius, size, context, svg)

                // If rendering failed, use the shared one-pixel placeholder instead.
                if (bitmap == null) {
                    // Failed renders share one 1×1 bitmap so the cache can record the failure.
                    // This unlocked read is a fast path that relies on cachedBitmap being
                    // volatile.
                    bitmap = cachedBitmap
                    if (bitmap == null) {
                        // Create the placeholder.
                        bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
                        // sCache doubles as the lock, so only one placeholder is ever published
                        // and every thread ends up holding that same instance.
                        synchronized(sCache) {
                            // Another thread may have created it meanwhile.
                            if (cachedBitmap == null) {
                                cachedBitmap = bitmap
                            } else {
                                bitmap = cachedBitmap
                            }
                        }
                    }
                }

                // Put the bitmap, or the placeholder, in the cache.
                sCache.putBitmap(resourceID, defaultColor, overrideColor, blurRadius, size, listOf(orangeColor, greenColor, blueColor, greenAltColor, redColor), bitmap)
            }
            // Whether cached or freshly made, a bitmap equal to the placeholder is reported as
            // null. A failed resource therefore gives null on every call without being rendered
            // again.
            return if (bitmap != cachedBitmap) bitmap else null
        }

        /**
         * Renders raw SVG bytes by the same sizing and coloring rules as get, but with no cache
         * and no placeholder. Every call parses and renders again, and failure is a plain null.
         */
        fun decodeBitmap(defaultColor: Int, orangeColor: Int, greenColor: Int, blueColor: Int, greenAltColor: Int, redColor: Int, overrideColor: Int, blurRadius: Float, size: Int, context: Context, data: ByteArray): Bitmap? {
            val svg: Svg? = parseSvg(data)
            return renderBitmap(defaultColor, orangeColor, greenColor, blueColor, greenAltColor, redColor, overrideColor, blurRadius, size, context, svg)
        }

        /**
         * Resource ID 0 yields null. Otherwise SvgDrawable loads the resource itself: as a cached
         * bitmap when rasterized is true, or as re-renderable pictures when false.
         */
        fun createDrawable(defaultColor: Int, orangeColor: Int, greenColor: Int, blueColor: Int, greenAltColor: Int, redColor: Int, overrideColor: Int, blurRadius: Float, size: Int, context: Context, resourceID: Int, rasterized: Boolean): Drawable? {
            return if (resourceID == 0) null else DrawableCompat.wrap(SvgDrawable(defaultColor, orangeColor, greenColor, blueColor, greenAltColor, redColor, overrideColor, blurRadius, size, rasterized, context, resourceID))
        }

        /**
         * Drops the tint of an image view, so its icon shows in the icon's own colours.
         */
        fun clearTintList(view: View) {
            // Views other than ImageView are left unchanged.
            if (view is ImageView) ImageViewCompat.setImageTintList(view, null)
        }


        /**
         * Process-wide bitmap cache used by get, also serving as the lock that guards the
         * placeholder below.
         */
        private val sCache = BitmapCache()
        /**
         * One-pixel placeholder created lazily by get. It is volatile so the unlocked read and the
         * final comparison in get see the published instance.
         */
        @Volatile
        private var cachedBitmap: Bitmap? = null
    }




    /**
     * Renderer callback that rewrites fill paints as each element is styled and records the
     * content size when rendering ends. Its setters change state between renderPicture calls, so
     * one instance can serve a primary pass and a blurred override pass in turn. A color of 0
     * means not set and leaves the fallback rules in charge.
     */
    class ColorOverride(private var defaultColor: Int, private var orangeColor: Int, private var greenColor: Int, private var blueColor: Int, private var greenAltColor: Int, private var redColor: Int, private var mBounds: RectF?): SvgRenderer {
        /**
         * Extra opacity applied on top of every computed color, from 0 to 255; 255 leaves colors
         * as chosen.
         */
        private var alpha = 255
        /**
         * Above 0.01, every fill becomes an outer blur in a single opaque color.
         */
        private var blurRadius = 0f
        /**
         * After this call, endRender stops writing to the RectF given at construction.
         */
        fun clearBounds() {
            mBounds = null
        }

        fun setAlpha(alpha: Int) {
            this.alpha = alpha
        }

        fun setBlueColor(blueColor: Int) {
            this.blueColor = blueColor
        }

        fun setBlurRadius(blurRadius: Float) {
            this.blurRadius = blurRadius
        }

        fun setDefaultColor(defaultColor: Int) {
            this.defaultColor = defaultColor
        }

        fun setGreenColor(greenColor: Int) {
            this.greenColor = greenColor
        }

        fun setGreenAltColor(greenAltColor: Int) {
            this.greenAltColor = greenAltColor
        }

        fun setOrangeColor(orangeColor: Int) {
            this.orangeColor = orangeColor
        }

        fun setRedColor(redColor: Int) {
            this.redColor = redColor
        }

        override fun <T : Any> styleElement(id: String?, element: T, elementBounds: RectF?, canvas: Canvas, mapper: RectF?, paint: Paint?): T {
            // Only FILL paints are recolored. Strokes and null paints pass through untouched, and
            // their mask filter is not reset.
            if ((paint == null) || (paint.style != Paint.Style.FILL)) return element
            val color: Int
            val filter: MaskFilter?
            // Override the paint color.
            val mColorOld = paint.color
            // The original alpha byte (0–255) carries over to whichever replacement color is
            // chosen.
            val alphaOld = mColorOld ushr 24
            filter = if (blurRadius > 0.01f) { BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.OUTER) } else { null }
            if (filter != null) {
                // Paint the default color, or else the original color, fully opaque.
                color = ((if (defaultColor != 0) defaultColor else mColorOld) and 0xFFFFFF) or 0xFF000000.toInt()
            } else {
                // Colors are picked by substring of the element ID in this order: ora, gre, blu,
                // gre again, red, perm. greenColor is tested first with the same substring, so
                // greenAltColor applies only when greenColor is 0. An ID containing perm keeps its
                // original color. A null ID, or an ID matching nothing, gets the default color if
                // set, otherwise its original.
                color = if (id == null) {
                    if (defaultColor != 0) blendAlpha(defaultColor, alphaOld) else mColorOld
                } else if ((orangeColor != 0) && id.contains("ora")) {
                    blendAlpha(orangeColor, alphaOld)
                } else if ((greenColor != 0) && id.contains("gre")) {
                    blendAlpha(greenColor, alphaOld)
                } else if ((blueColor != 0) && id.contains("blu")) {
                    blendAlpha(blueColor, alphaOld)
                } else if ((greenAltColor != 0) && id.contains("gre")) {
                    blendAlpha(greenAltColor, alphaOld)
                } else if ((redColor != 0) && id.contains("red")) {
                    blendAlpha(redColor, alphaOld)
                } else if (id.contains("perm")) {
                    mColorOld
                } else if (defaultColor != 0) {
                    // The default color.
                    blendAlpha(defaultColor, alphaOld)
                } else {
                    mColorOld
                }
            }
            // The renderer's own alpha is layered on last. For example, original alpha 0x80 gives
            // 0x80 after the first blend, and alpha 128 then yields 0x80×128/255 = 64, which is
            // 0x40.
            paint.color = blendAlpha(color, alpha)
            // Assigned on every styled fill, so a pass without blur sets the filter to null.
            paint.maskFilter = filter

            // Return the given element.
            return element
        }

        /**
         * Scales the color's alpha byte by alpha/255 and keeps its RGB. For example, 0xFF336699
         * with 0x80 gives 0x80336699, and alpha 255 leaves any color unchanged.
         */
        private fun blendAlpha(color: Int, alpha: Int): Int {
            return (color and 0xFFFFFF) or (((color ushr 24) * alpha / 0xFF) shl 24)
        }

        override fun startRender(canvas: Canvas, contentBounds: RectF?) {
        }

        override fun <T : Any> endElement(id: String?, element: T, canvas: Canvas, paint: Paint?) {
        }

        /**
         * Records only the size, with the origin at 0,0, into the constructor's RectF. This is
         * skipped when no content bounds are supplied or after clearBounds.
         */
        override fun endRender(canvas: Canvas, contentBounds: RectF?) {
            if (contentBounds != null) {
                mBounds?.set(0f, 0f, contentBounds.width(), contentBounds.height())
            }
        }


    }


}
