/*
 * Wraps an SVG image as a Drawable that is built at construction and rebuilt when its alpha
 * changes. In rasterized mode it asks SvgBitmaps once for a bitmap, from bytes or a resource, and
 * shows it through a BitmapDrawable. Otherwise it keeps the parsed Svg and one ColorOverride and
 * renders SvgPicture drawables, stacking a second override-colored picture in a LayerDrawable when
 * an override color is set. updateDrawable is where all content is made; it sets the intrinsic
 * size and the wrapped drawable that most overrides forward to. Once loading or rendering fails,
 * the failed flag keeps the drawable empty with zero size.
 */
package app.icons

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Region
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.util.TypedValue
import androidx.appcompat.graphics.drawable.DrawableWrapperCompat as DrawableWrapper
import svg.Svg

/**
 * When data is non-null it takes precedence over resourceId in both load paths. The byte-array
 * constructor always passes size 0 and rasterized true, so it renders at the image's natural dp
 * size.
 */
@SuppressLint("RestrictedApi")
class SvgDrawable private constructor(private var defaultColor: Int, private var orangeColor: Int, private var greenColor: Int, private var blueColor: Int, private var greenAltColor: Int, private var redColor: Int, private var overrideColor: Int, private var blurRadius: Float, private val size: Int, private val rasterized: Boolean, private val context: Context, private val data: ByteArray?, private val resourceId: Int): DrawableWrapper(null) {
// --- Class SvgDrawable start




    constructor(defaultColor: Int, orangeColor: Int, greenColor: Int, blueColor: Int, greenAltColor: Int, redColor: Int, overrideColor: Int, blurRadius: Float, context: Context, data: ByteArray): this(defaultColor, orangeColor, greenColor, blueColor, greenAltColor, redColor, overrideColor, blurRadius, 0, true, context, data, 0)
    /**
     * Loads from a resource ID with data null. When rasterized is true, loading goes through the
     * SvgBitmaps cache, and size 0 keeps the image's own dp size.
     */
    constructor(defaultColor: Int, orangeColor: Int, greenColor: Int, blueColor: Int, greenAltColor: Int, redColor: Int, overrideColor: Int, blurRadius: Float, size: Int, rasterized: Boolean, context: Context, resourceId: Int): this(defaultColor, orangeColor, greenColor, blueColor, greenAltColor, redColor, overrideColor, blurRadius, size, rasterized, context, null, resourceId)




    /**
     * Builds or rebuilds the wrapped content from the current colors and alpha, and is called from
     * init and setAlpha. The rasterized branch renders only once, and later calls just reapply
     * alpha. The vector branch renders new pictures on every call.
     */
    @SuppressLint("RestrictedApi")
    private fun updateDrawable() {
        val bitmap: Bitmap?
        val bitmapDrawable: BitmapDrawable
        if (failed) {
            // The SVG failed to load.  This drawable will have no size.
            return
        }
        if (rasterized) {
            // Load and draw the requested bitmap as-is.
            if (drawable == null) {
                // Generate a bitmap from this drawable.
                bitmap = if (data != null) SvgBitmaps.decodeBitmap(defaultColor, orangeColor, greenColor, blueColor, greenAltColor, redColor, overrideColor, blurRadius, size, context, data) else SvgBitmaps.get(defaultColor, orangeColor, greenColor, blueColor, greenAltColor, redColor, overrideColor, blurRadius, size, context, resourceId)
                if (bitmap == null) {
                    // No bitmap was returned.  Fail further render attempts.
                    failed = true
                    return
                }
                // The intrinsic size comes straight from the bitmap, which SvgBitmaps has already
                // scaled.
                intrinsicWidth = bitmap.width
                intrinsicHeight = bitmap.height
                // This sets the wrapper's bounds while drawable is still null, so onBoundsChange
                // forwards nothing; the new BitmapDrawable receives these bounds just after.
                setBounds(0, 0, intrinsicWidth, intrinsicHeight)

                // Save the drawable.
                bitmapDrawable = BitmapDrawable(context.resources, bitmap)
                drawable = bitmapDrawable
                drawable!!.bounds = bounds
                setDrawable(drawable)
            }
            if (drawable != null) {
                // Alpha goes onto the BitmapDrawable without re-rendering, because the bitmap
                // itself was rendered at full opacity.
                drawable!!.setAlpha(alpha)
            }
            return
        }

        // This is the path for non-bitmap drawables.  They are not cached.

        // If it wasn't already loaded, load the SVG.
        if (svg == null) {
            // Data is parsed first when present. A resource load error is caught and treated as
            // having no SVG.
            svg = if (data != null) {
                SvgBitmaps.parseSvg(data)
            } else if (resourceId != 0) {
                try { Svg.fromResource(context.resources, resourceId) } catch (e: Throwable) { null }
            } else {
                null
            }

            // Remember that the SVG failed to load.
            if (svg == null) {
                failed = true
                return
            }
        }

        // Render a new drawable.
        var newDrawable: Drawable? = null
        // Slot 0 holds the primary picture and slot 1 the optional override picture.
        val pictures = arrayOfNulls<Drawable>(2)
        if (renderState == null) {
            // This might be a first-time render for this drawable.
            val bounds: RectF
            bounds = RectF()
            // The fresh RectF receives the content size during the first renderPicture only.
            // clearBounds then detaches it so later renders leave it alone.
            renderState = SvgBitmaps.newRenderState(defaultColor, orangeColor, greenColor, blueColor, greenAltColor, redColor, bounds)
            renderState!!.setAlpha(alpha)
            svg?.renderer = renderState
            pictures[0] = svg?.renderPicture()
            renderState?.clearBounds()
            // If the first render produces no picture, the drawable is marked failed and the
            // render state dropped, so every later call returns at once.
            if (pictures[0] == null) {
                failed = true
                renderState = null
                return
            }
            val xSize = bounds.width()
            val ySize = bounds.height()
            // Sizing matches renderBitmap, except that an empty image gives 0×0 here instead of a
            // square. For example, 48×24 content with size 96 gives 96×48.
            if (size > 0) {
                val scalar = Math.max(xSize, ySize)
                intrinsicWidth = if ((scalar > 0f)) (1f * size * xSize / scalar).toInt() else 0
                intrinsicHeight = if ((scalar > 0f)) (1f * size * ySize / scalar).toInt() else 0
            } else {
                val metrics = context.resources.displayMetrics
                intrinsicWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, xSize, metrics).toInt()
                intrinsicHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ySize, metrics).toInt()
            }
            // The intrinsic size is fixed by the first render; re-renders keep it.
            setBounds(0, 0, intrinsicWidth, intrinsicHeight)
        } else {
            // Re-render the drawable.

            // Re-render the primary image.  First reset the render state.
            renderState!!.setDefaultColor(defaultColor)
            renderState?.setOrangeColor(orangeColor)
            renderState?.setGreenColor(greenColor)
            renderState?.setBlueColor(blueColor)
            renderState?.setGreenAltColor(greenAltColor)
            renderState?.setRedColor(redColor)
            // Blur must go back to 0 because the previous overlay pass left it set, along with the
            // override color as the default. Without this reset, the primary picture would come
            // out as an outline.
            renderState?.setBlurRadius(0f)
            renderState?.setAlpha(alpha)
            pictures[0] = svg?.renderPicture()
        }

        // Optionally re-render the overlay.
        if (overrideColor != 0) {
            // Re-render the overlay image.
            renderState?.setDefaultColor(overrideColor)
            // The overlay runs whenever overrideColor is non-zero, whatever the blur radius. Its
            // settings stay in the render state until the next re-render resets them.
            renderState?.setBlurRadius(blurRadius)
            renderState?.setAlpha(alpha)
            pictures[1] = svg?.renderPicture()
        }
        if (pictures[1] != null) {
            // LayerDrawable draws index 0 first, so the override picture lies on top of the
            // primary one.
            newDrawable = LayerDrawable(pictures)
        }
        if (newDrawable == null) {
            newDrawable = pictures[0]
        }
        // Either the layer stack or the lone primary picture becomes the wrapped drawable, sized
        // to this wrapper's bounds.
        drawable = newDrawable
        drawable?.bounds = bounds
        setDrawable(drawable)
    }

    val isRasterized: Boolean
        get() = rasterized




    // --- DrawableWrapper start



    override fun draw(canvas: Canvas) {
        // Draws nothing before content exists or after a failure.
        if (drawable != null) {
            drawable!!.draw(canvas)
        }
    }

    /**
     * Returns the stored alpha, which is 0xFF from init until setAlpha changes it.
     */
    override fun getAlpha(): Int {
        return alpha
    }

    override fun getChangingConfigurations(): Int {
        return if (drawable != null) {
            super.getChangingConfigurations()
        } else 0
    }

    /**
     * Falls back to this wrapper when there is no content.
     */
    override fun getCurrent(): Drawable {
        val delegate = if ((drawable != null)) {
            drawable!!.getCurrent()
        } else null
        return delegate ?: this
    }

    /**
     * Both intrinsic dimensions stay 0 when loading failed.
     */
    override fun getIntrinsicHeight(): Int {
        return intrinsicHeight
    }

    override fun getIntrinsicWidth(): Int {
        return intrinsicWidth
    }

    override fun getMinimumHeight(): Int {
        return if (drawable != null) {
            drawable!!.getMinimumHeight()
        } else 0
    }

    override fun getMinimumWidth(): Int {
        return if (drawable != null) {
            drawable!!.getMinimumWidth()
        } else 0
    }

    /**
     * 0 is PixelFormat.UNKNOWN, reported while there is no content.
     */
    override fun getOpacity(): Int {
        return if (drawable != null) {
            drawable!!.getOpacity()
        } else 0
    }

    override fun getPadding(padding: Rect): Boolean {
        return if (drawable != null) {
            drawable!!.getPadding(padding)
        } else false
    }

    /**
     * Returns the last array passed to setState, or an empty array before any call.
     */
    override fun getState(): IntArray {
        return stateSet ?: IntArray(0)
    }

    override fun getTransparentRegion(): Region? {
        return if (drawable != null) {
            drawable!!.getTransparentRegion()
        } else null
    }

    override fun isAutoMirrored(): Boolean {
        return if (drawable != null) super.isAutoMirrored() else false
    }

    override fun isStateful(): Boolean {
        return ((drawable != null) && drawable!!.isStateful())
    }

    override fun jumpToCurrentState() {
        if (drawable != null) {
            drawable!!.jumpToCurrentState()
        }
    }

    override fun onBoundsChange(bounds: Rect) {
        if (drawable != null) {
            drawable!!.bounds = bounds
        }
    }

    override fun onLevelChange(level: Int): Boolean {
        return if (drawable != null) {
            drawable!!.setLevel(level)
        } else false
    }

    override fun setAlpha(alpha: Int) {
        // Ignored while there is no content, so a failed drawable keeps alpha 0xFF, and an
        // unchanged value skips the rebuild. Otherwise updateDrawable re-renders vector pictures
        // with the new alpha or sets it on the bitmap.
        if (drawable == null) return
        if (this.alpha == alpha) {
            return
        }
        this.alpha = alpha
        updateDrawable()
    }

    /**
     * These setters reach the base class only once content exists. Calls made before that, or
     * after a failure, are dropped and not replayed later.
     */
    override fun setAutoMirrored(mirrored: Boolean) {
        if (drawable != null) {
            super.setAutoMirrored(mirrored)
        }
    }

    override fun setChangingConfigurations(configurations: Int) {
        if (drawable != null) {
            super.setChangingConfigurations(configurations)
        }
    }

    override fun setColorFilter(color: Int, mode: PorterDuff.Mode) {
        if (drawable != null) {
            super.setColorFilter(color, mode)
        }
    }

    override fun setDither(dither: Boolean) {
        if (drawable != null) {
            super.setDither(dither)
        }
    }

    override fun setHotspot(x: Float, y: Float) {
        if (drawable != null) {
            super.setHotspot(x, y)
        }
    }

    override fun setHotspotBounds(left: Int, top: Int, right: Int, bottom: Int) {
        if (drawable != null) {
            super.setHotspotBounds(left, top, right, bottom)
        }
    }

    override fun setState(stateSet: IntArray): Boolean {
        // The state is kept even without content, so getState still reports it.
        this.stateSet = stateSet
        return ((drawable != null) && drawable!!.setState(stateSet))
    }

    override fun setTint(tintColor: Int) {
        if (drawable != null) {
            super.setTint(tintColor)
        }
    }

    override fun setTintList(tint: ColorStateList?) {
        if (drawable != null) {
            super.setTintList(tint)
        }
    }

    override fun setTintMode(tintMode: PorterDuff.Mode?) {
        if (drawable != null) {
            super.setTintMode(tintMode)
        }
    }

    override fun setVisible(visible: Boolean, restart: Boolean): Boolean {
        // Only the content's visibility changes; returns false while there is no content.
        return ((drawable != null) && drawable!!.setVisible(visible, restart))
    }

    /**
     * Current content: a BitmapDrawable when rasterized, otherwise an SvgPicture or a
     * LayerDrawable of two. It is null before a successful load.
     */
    private var drawable: Drawable? = null
    private var intrinsicHeight: Int = 0
    private var intrinsicWidth: Int = 0
    /**
     * Set on any load or render failure and never cleared here, which makes every later
     * updateDrawable return at once.
     */
    private var failed = false
    private var alpha: Int
    private var stateSet: IntArray? = null
    /**
     * Parsed once and reused for every vector re-render; it stays null in the rasterized branch.
     */
    private var svg: Svg? = null
    /**
     * Shared between the primary and overlay passes, so its colors, blur and alpha must be reset
     * before each primary render.
     */
    private var renderState: SvgBitmaps.ColorOverride? = null


    override fun toString(): String {
        val builder = StringBuilder()
        builder.append("SvgDrawable")
        if (resourceId != 0) {
            builder.append(" resource ").append(resourceId)
        }
        if (drawable is BitmapDrawable) {
            builder.append(" bitmap ").append((drawable as BitmapDrawable).bitmap)
        }
        return builder.toString()
    }


    // --- DrawableWrapper end



    init {
        // alpha must be set before updateDrawable runs, because updateDrawable copies it into the
        // render state or onto the bitmap.
        alpha = 0xFF
        updateDrawable()
        // Repeats the bounds even in the failed case, which leaves an empty 0×0 rectangle.
        setBounds(0, 0, intrinsicWidth, intrinsicHeight)
    }



// --- Class SvgDrawable end
}
