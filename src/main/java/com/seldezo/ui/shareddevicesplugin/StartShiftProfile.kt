/*
 * Draws a round profile picture with an optional ring, shadow, camera icon and press overlay, and
 * opens picture options when tapped. It shows a circle-cropped photo when one has been set, and
 * otherwise a generated avatar or placeholder drawable built from the name, account name and
 * theme. Styled attributes supply the ring, shadow and accent colours, the shadow geometry and the
 * profile mode, and each change made through a setter rebuilds the drawables and redraws. A photo
 * passed to setBitmap is cropped on the calling thread, and the listeners hear about it later on
 * the UI thread; the listener list is emptied when the view is detached.
 */
package com.seldezo.ui.shareddevicesplugin

import app.core2.AppState
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import app.icons.IconTint
import app.icons.Icons
import app.profile.ProfileIconColors
import app.ui.AppGlobals
import app.ui.Logger
import com.seldezo.ui.TileIcons
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlin.math.max
import kotlin.math.min
import com.ibnux.banten.R

@AndroidEntryPoint
class StartShiftProfile : Hilt_StartShiftProfile {

    /**
     * Used only to report a failure to create the shadow blur filter.
     */
    @Inject
    lateinit var logger: Logger

    /**
     * All three constructors run the same setup and differ only in which attribute set and default
     * style they hand to readAttributes.
     */
    constructor(context: Context?) : super(context) {
        // A software layer is used here because the shadow relies on a BlurMaskFilter, and
        // hardware-accelerated drawing does not apply mask filters on older API levels.
        this.setLayerType(LAYER_TYPE_SOFTWARE, null)

        fillPaint.color = 0x888888
        fillPaint.style = Paint.Style.FILL
        fillPaint.isAntiAlias = true

        ringPaint.color = 0x3d94f5
        ringPaint.style = Paint.Style.FILL
        ringPaint.isAntiAlias = true

        shadowPaint.color = 0x33000000
        shadowPaint.style = Paint.Style.FILL
        shadowPaint.isAntiAlias = true

        // This first build uses the declared field defaults, so avatarDrawable and cameraIcon are
        // non-null even if reading the attributes bails out early.
        refreshDrawables()

        // The name is set to empty, so refreshDrawables takes the placeholder branch until setName
        // supplies a real name.
        name = ""
        accountName = ""
        lightTheme = true
        showProfile = true

        readAttributes(context, null, 0)
        // This second build picks up the accentColor from the attributes and the lightTheme just
        // set, and the camera icon's colour depends on both.
        refreshDrawables()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        this.setLayerType(LAYER_TYPE_SOFTWARE, null)

        fillPaint.color = 0x888888
        fillPaint.style = Paint.Style.FILL
        fillPaint.isAntiAlias = true

        ringPaint.color = 0x3d94f5
        ringPaint.style = Paint.Style.FILL
        ringPaint.isAntiAlias = true

        shadowPaint.color = 0x33000000
        shadowPaint.style = Paint.Style.FILL
        shadowPaint.isAntiAlias = true

        refreshDrawables()

        name = ""
        accountName = ""
        lightTheme = true
        showProfile = true

        readAttributes(context, attrs, 0)
        refreshDrawables()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        this.setLayerType(LAYER_TYPE_SOFTWARE, null)

        fillPaint.color = 0x888888
        fillPaint.style = Paint.Style.FILL
        fillPaint.isAntiAlias = true

        ringPaint.color = 0x3d94f5
        ringPaint.style = Paint.Style.FILL
        ringPaint.isAntiAlias = true

        shadowPaint.color = 0x33000000
        shadowPaint.style = Paint.Style.FILL
        shadowPaint.isAntiAlias = true

        refreshDrawables()

        name = ""
        accountName = ""
        lightTheme = true
        showProfile = true

        readAttributes(context, attrs, defStyleAttr)
        refreshDrawables()
    }

    companion object {
        /**
         * With this mode, onDraw skips the ring, shadow and camera icon.
         */
        const val PROFILE_MODE_NONE: Int = 0
    }

    private var accentColor = Color.MAGENTA
    /**
     * Read from styled attribute index 7; any value other than PROFILE_MODE_NONE turns on the ring
     * and camera icon while showProfile is true.
     */
    internal var profileMode = 0
    private var pressed = false
    /**
     * The view's size at the moment of ACTION_DOWN; later MOVE and UP events are tested against
     * it.
     */
    private var touchBounds: Rect? = null
    private var avatarDrawable: Drawable? = null
    private var cameraIcon: Drawable? = null
    /**
     * Shadow geometry in pixels, taken from the dimension attributes and truncated to whole
     * pixels.
     */
    private var shadowSpread = 0
    private var shadowOffsetX = 0
    private var shadowOffsetY = 0
    private var shadowRadius = 0
    private var ringColor = 0xff3d94f5.toInt()
    private var shadowColor = 0x3d94f5
    /**
     * When this is non-null, onDraw draws it in place of avatarDrawable.
     */
    internal var photoBitmap: Bitmap? = null
    /**
     * Stays null when the radius is rejected, and the shadow is then drawn without a blur.
     */
    private var blurFilter: BlurMaskFilter? = null
    private var name: String? = null
    private var accountName: String? = null
    private var lightTheme: Boolean = false
    private var showProfile: Boolean = false
    /**
     * Told of each new photo through setBitmap; the same listener may be added more than once.
     */
    internal val listeners = ArrayList<BitmapChangeListener>()
    private val fillPaint = Paint()
    private val ringPaint = Paint()
    private val pressPaint = Paint()
    private val shadowPaint = Paint()

    /**
     * These rects and paths are reused by every onDraw call, which saves allocating them on each
     * frame.
     */
    private val viewBounds = Rect()
    private val circleBounds = Rect()
    private val shadowBounds = Rect()
    private val circlePath = Path()
    private val clipPath = Path()
    private val bitmapSrcRect = Rect()

    /**
     * Builds the camera icon tinted for the theme and accent colour, then the avatar drawable: a
     * placeholder when there is no name, otherwise an avatar entry made from the name and account
     * name.
     */
    private fun refreshDrawables() {
        val tint = if (lightTheme) IconTint.WHITE else IconTint.DARK
        cameraIcon = Icons.cache.getDrawableForColor("ic_camera", tint, 0, accentColor)
        val entry = if (name.isNullOrEmpty()) {
            val key = TileIcons.keyForType(0)
            val bgColor = ProfileIconColors.getBaseBackground(lightTheme)
            val checkColor = ProfileIconColors.getBaseForeground(lightTheme)
            TileIcons.createPlaceholderEntry(
                bgColor,
                checkColor,
                key,
                true
            )
        } else {
            TileIcons.createAvatarEntry(name, accountName, 0, lightTheme, true)
        }
        // If the entry has no resource, avatarDrawable becomes null and onDraw draws no avatar.
        avatarDrawable = entry.resource?.get()
    }

    @SuppressLint("Recycle")
    private fun readAttributes(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) {
        // A null context leaves every field at its declared default. The numeric indices are
        // positions in R.styleable.StartShiftProfile, and each second argument applies
        // when that attribute is absent.
        val a = context?.obtainStyledAttributes(
            attrs,
            R.styleable.StartShiftProfile,
            defStyleAttr,
            0
        ) ?: return
        accentColor = a.getColor(1, Color.MAGENTA)
        ringColor = a.getColor(0, 0xff3d94f5.toInt())
        shadowColor = a.getColor(3, 0x3d94f5)
        shadowOffsetX = a.getDimension(5, 0f).toInt()
        shadowOffsetY = a.getDimension(6, 0f).toInt()
        shadowRadius = a.getDimension(2, 0f).toInt()
        shadowSpread = a.getDimension(4, 0f).toInt()
        profileMode = a.getInt(7, PROFILE_MODE_NONE)
        a.recycle()

        // BlurMaskFilter throws IllegalArgumentException unless the radius is greater than zero,
        // so the default shadowRadius of 0 ends up here.
        try {
            blurFilter = BlurMaskFilter(shadowRadius.toFloat(), BlurMaskFilter.Blur.NORMAL)
        } catch (ex: IllegalArgumentException) {
            logger.error("failed to create BlurMaskFilter", ex)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Releases every listener so the view stops holding on to them once it leaves the window.
        this.listeners.clear()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // The ring circle takes up the part of the view from 66% of its width and height out to
        // the far corner.
        val multiplier = 0.66f
        viewBounds.set(0, 0, width, height)
        circleBounds.set(
            (viewBounds.width() * multiplier).toInt(),
            (viewBounds.height() * multiplier).toInt(),
            viewBounds.width(),
            viewBounds.height()
        )
        // The circle moves up and to the left by twice the shadow's reach so the shadow stays
        // inside the view. For example, with a 300x300 view, offsets 4 and 6, spread 2 and radius
        // 8, the extent is (6+2+8)*2 = 32, and circleBounds goes from (198,198,300,300) to
        // (166,166,268,268).
        val shadowExtent = (Math.max(Math.abs(shadowOffsetX), Math.abs(shadowOffsetY)) + shadowSpread + shadowRadius) * 2
        // Compensate for the shadow
        circleBounds.offset(-shadowExtent, -shadowExtent)

        // Build the clip mask
        clipPath.reset()
        clipPath.addArc(RectF(viewBounds), 0f, 360f)
        clipPath.addArc(RectF(circleBounds), 0f, 360f)
        clipPath.close()

        // Draw the shadow
        canvas.drawPath(circlePath, shadowPaint)

        // Draw the avatar or its replacement
        val bitmap = photoBitmap
        if (null != bitmap) {
            bitmapSrcRect.set(0, 0, bitmap.width, bitmap.height)
            canvas.drawBitmap(bitmap, bitmapSrcRect, viewBounds, null)
        } else {
            avatarDrawable?.setBounds(viewBounds)
            avatarDrawable?.draw(canvas)
        }

        // Draw the ring and camera icon
        if (showProfile && profileMode != PROFILE_MODE_NONE) {
            // The shadow oval starts as a copy of the ring circle. It is then moved by the shadow
            // offset and grown outward by the spread on every side.
            shadowBounds.left = circleBounds.left
            shadowBounds.right = circleBounds.right
            shadowBounds.top = circleBounds.top
            shadowBounds.bottom = circleBounds.bottom
            shadowBounds.offset(shadowOffsetX, shadowOffsetY)
            shadowBounds.inset(-shadowSpread, -shadowSpread)

            shadowPaint.color = shadowColor
            val shadowFilter = blurFilter
            if (shadowFilter != null) {
                // The filter stays on shadowPaint once it has been set.
                shadowPaint.maskFilter = shadowFilter
            }
            canvas.drawOval(RectF(shadowBounds), shadowPaint)

            ringPaint.color = ringColor
            canvas.drawOval(RectF(circleBounds), ringPaint)

            // This inset changes circleBounds in place, which is harmless because the next onDraw
            // rebuilds it from scratch. In the example, a width of 102 gives an inset of 20, so
            // the icon fills (186,186,248,248).
            circleBounds.inset(
                (circleBounds.width() * 0.2f).toInt(),
                (circleBounds.width() * 0.2f).toInt()
            )
            cameraIcon?.setBounds(
                circleBounds.left,
                circleBounds.top,
                circleBounds.right,
                circleBounds.bottom
            )
            cameraIcon?.draw(canvas)
        }

        // Draw clip mask
        if (pressed) {
            // While the view is pressed, a half-transparent black fill is drawn through clipPath.
            pressPaint.color = Color.BLACK
            pressPaint.alpha = 128
            canvas.drawPath(clipPath, pressPaint)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The event is still reported as handled, so touches do not reach views underneath even
        // when the profile is hidden.
        if (!showProfile) {
            return true
        }

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                pressed = true
                invalidate()
                // The bounds are captured on the down event, so a release counts as a tap only if
                // it lands inside the view as it was sized when the press started.
                touchBounds = Rect(0, 0, this.width, this.height)
            }

            MotionEvent.ACTION_UP -> {
                pressed = false
                invalidate()
                val bounds = touchBounds
                // Releasing outside the captured bounds clears the pressed state without opening
                // the options.
                if (bounds != null && bounds.contains(event.x.toInt(), event.y.toInt())) {
                    AppState.getConfig()
                    AppGlobals.uiManager.showPictureOptions(this.context, ProfilePictureController(this), true)
                }
            }

            MotionEvent.ACTION_MOVE -> {
                // Moving outside the bounds drops the pressed look, and moving back in restores
                // it; with no prior down event the view stays unpressed.
                pressed = touchBounds?.contains(event.x.toInt(), event.y.toInt()) ?: false
                invalidate()
            }

            MotionEvent.ACTION_CANCEL -> {
                pressed = false
                invalidate()
            }
        }
        return true
    }

    /**
     * Like the other setters, this one does nothing when the value is unchanged, which avoids
     * rebuilding the drawables for no reason.
     */
    fun setAccountName(name: String?) {
        if (name != accountName) {
            this.accountName = name
            refreshDrawables()
            invalidate()
        }
    }

    /**
     * Cropping happens on the calling thread, and a null bitmap clears the photo so the avatar
     * drawable shows again.
     */
    fun setBitmap(bitmap: Bitmap?) {
        photoBitmap = cropToCircle(bitmap)
        post {
            // The field is read when the posted task runs, so if setBitmap is called twice in a
            // row, both notifications carry the later photo.
            listeners.forEach { it.onBitmapChanged(photoBitmap, false) }
        }
    }

    /**
     * Masks the bitmap to a circle. SRC_IN keeps source pixels only where the circle was drawn and
     * leaves the rest transparent. The circle is centred in the bitmap with half the smaller side as
     * radius: for 200x100, the centre is (100,50) with radius 50. A null input
     * returns null and clears the photo.
     */
    private fun cropToCircle(bitmap: Bitmap?): Bitmap? {
        return if (bitmap != null) {
            // ARGB_8888 has an alpha channel, which lets the corners outside the circle stay
            // transparent.
            val output = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)

            val fillPaint = Paint()
            fillPaint.isAntiAlias = true
            val halfDimension = min(bitmap.width, bitmap.height) / 2f

            val sourcePaint = Paint(fillPaint)
            sourcePaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            val srcRect = Rect(0, 0, bitmap.width, bitmap.height)

            val canvas = Canvas(output)
            canvas.drawCircle(bitmap.width / 2f, bitmap.height / 2f, halfDimension, fillPaint)
            // The circle must already be on the output when this runs, since SRC_IN keeps source
            // pixels only where that mask exists. Using the same rect as source and destination
            // copies the bitmap pixel for pixel with no scaling.
            canvas.drawBitmap(bitmap, srcRect, srcRect, sourcePaint)

            output
        } else {
            null
        }
    }

    fun setLightTheme(isLight: Boolean) {
        if (isLight != lightTheme) {
            this.lightTheme = isLight
            refreshDrawables()
            invalidate()
        }
    }

    fun setName(name: String?) {
        if (name != this.name) {
            this.name = name
            refreshDrawables()
            invalidate()
        }
    }

    fun setShowProfile(show: Boolean) {
        if (show != showProfile) {
            this.showProfile = show
            refreshDrawables()
            invalidate()
        }
    }

    fun addListener(listener: BitmapChangeListener) {
        this.listeners.add(listener)
    }

    fun removeListener(listener: BitmapChangeListener) {
        // ArrayList.remove removes only the first matching entry, so a listener added twice stays
        // registered once.
        this.listeners.remove(listener)
    }
}
