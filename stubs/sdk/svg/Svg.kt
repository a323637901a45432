/*
 * Stand-in for the outside SVG library that app/icons imports under shrunk names (Svg, SvgPicture,
 * SvgRenderer: parse from a string or a raw resource, render to a picture, with a renderer callback
 * that may restyle each element's paint). No served package has this shape (AndroidSVG, which is
 * served, has no element callback). It parses the plain shapes of SVG (svg, g, path, rect, circle,
 * ellipse, line, polyline, polygon with fill, stroke, opacity, style and transform) and draws them
 * with android.graphics.
 */
package svg

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Picture
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.PictureDrawable
import android.util.Xml
import androidx.core.graphics.PathParser
import org.xmlpull.v1.XmlPullParser
import java.io.StringReader
import kotlin.math.ceil

/**
 * Called while an SVG is rendered: once at the start and the end with the content bounds, and for
 * each painted element before (styleElement, which returns the element to draw) and after it is
 * drawn.
 */
interface SvgRenderer {
    fun startRender(canvas: Canvas, contentBounds: RectF?)
    fun <T : Any> styleElement(id: String?, element: T, elementBounds: RectF?, canvas: Canvas, mapper: RectF?, paint: Paint?): T
    fun <T : Any> endElement(id: String?, element: T, canvas: Canvas, paint: Paint?)
    fun endRender(canvas: Canvas, contentBounds: RectF?)
}

/**
 * A rendered SVG: draws its picture scaled to the drawable's bounds.
 */
class SvgPicture(picture: Picture) : PictureDrawable(picture) {
    override fun draw(canvas: Canvas) {
        val area: Rect = bounds
        if (picture.width <= 0 || picture.height <= 0 || area.isEmpty) return
        canvas.save()
        canvas.clipRect(area)
        canvas.translate(area.left.toFloat(), area.top.toFloat())
        canvas.scale(area.width().toFloat() / picture.width, area.height().toFloat() / picture.height)
        canvas.drawPicture(picture)
        canvas.restore()
    }
}

class Svg private constructor(private val width: Float, private val height: Float, private val viewBox: RectF?, private val shapes: List<Shape>) {

    var renderer: SvgRenderer? = null

    private class Shape(val id: String?, val path: Path, val fill: Int, val stroke: Int, val strokeWidth: Float)

    /** Inherited presentation attributes of the enclosing groups. */
    private class Style(val id: String?, val fill: Int, val stroke: Int, val strokeWidth: Float, val opacity: Float, val matrix: Matrix)

    /**
     * Records the shapes into a new picture of the content size. The paints are made anew on each
     * call, so the renderer sees the SVG's own colours every time.
     */
    fun renderPicture(): SvgPicture {
        val picture = Picture()
        val contentBounds = RectF(0f, 0f, width, height)
        val canvas = picture.beginRecording(ceil(width).toInt(), ceil(height).toInt())
        renderer?.startRender(canvas, contentBounds)
        canvas.save()
        if (viewBox != null && viewBox.width() > 0f && viewBox.height() > 0f) {
            canvas.scale(width / viewBox.width(), height / viewBox.height())
            canvas.translate(-viewBox.left, -viewBox.top)
        }
        for (shape in shapes) {
            if (shape.fill != 0) drawShape(canvas, shape, shape.fill, Paint.Style.FILL)
            if (shape.stroke != 0 && shape.strokeWidth > 0f) drawShape(canvas, shape, shape.stroke, Paint.Style.STROKE)
        }
        canvas.restore()
        renderer?.endRender(canvas, contentBounds)
        picture.endRecording()
        return SvgPicture(picture)
    }

    private fun drawShape(canvas: Canvas, shape: Shape, color: Int, style: Paint.Style) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.style = style
        paint.color = color
        paint.strokeWidth = shape.strokeWidth
        val elementBounds = RectF()
        shape.path.computeBounds(elementBounds, true)
        val path = renderer?.styleElement(shape.id, shape.path, elementBounds, canvas, viewBox, paint) ?: shape.path
        canvas.drawPath(path, paint)
        renderer?.endElement(shape.id, path, canvas, paint)
    }

    companion object {

        /** Parses an SVG document. Throws IllegalArgumentException if it is missing or not SVG. */
        @JvmStatic
        fun fromString(source: String?): Svg {
            requireNotNull(source) { "no SVG source" }
            val parser = Xml.newPullParser()
            parser.setInput(StringReader(source))
            var event = parser.next()
            while (event != XmlPullParser.START_TAG) {
                require(event != XmlPullParser.END_DOCUMENT) { "no SVG element" }
                event = parser.next()
            }
            require(localName(parser) == "svg") { "root element is not svg" }
            val viewBox = numbers(attr(parser, "viewBox")).let { if (it.size == 4) RectF(it[0], it[1], it[0] + it[2], it[1] + it[3]) else null }
            val width = length(attr(parser, "width")) ?: viewBox?.width() ?: 0f
            val height = length(attr(parser, "height")) ?: viewBox?.height() ?: 0f
            val shapes = ArrayList<Shape>()
            val styles = ArrayList<Style?>()
            styles.add(style(parser, Style(null, Color.BLACK, 0, 1f, 1f, Matrix())))
            while (true) {
                event = parser.next()
                if (event == XmlPullParser.END_DOCUMENT) break
                if (event == XmlPullParser.END_TAG) {
                    styles.removeAt(styles.size - 1)
                    continue
                }
                if (event != XmlPullParser.START_TAG) continue
                // Children of anything but svg and g (defs, clipPath, text, ...) are not drawn.
                val parent = styles[styles.size - 1]
                val name = localName(parser)
                val own = if (parent != null && (name == "g" || name == "svg" || name in SHAPES)) style(parser, parent) else null
                styles.add(if (name == "g" || name == "svg") own else null)
                if (own == null || name !in SHAPES) continue
                val path = shapePath(parser, name) ?: continue
                path.transform(own.matrix)
                shapes.add(Shape(own.id, path, withOpacity(own.fill, own.opacity), withOpacity(own.stroke, own.opacity), own.strokeWidth * own.matrix.mapRadius(1f)))
            }
            return Svg(width, height, viewBox, shapes)
        }

        /** Parses an SVG held as a raw resource. */
        @JvmStatic
        fun fromResource(resources: Resources, resourceId: Int): Svg =
            fromString(resources.openRawResource(resourceId).use { it.readBytes().toString(Charsets.UTF_8) })

        private val SHAPES = setOf("path", "rect", "circle", "ellipse", "line", "polyline", "polygon")

        private fun localName(parser: XmlPullParser): String = parser.name.substringAfter(':')

        /** An attribute, or the same property in the style attribute, which wins. */
        private fun attr(parser: XmlPullParser, name: String): String? {
            val style = parser.getAttributeValue(null, "style")
            if (style != null) {
                for (declaration in style.split(';')) {
                    val parts = declaration.split(':', limit = 2)
                    if (parts.size == 2 && parts[0].trim() == name) return parts[1].trim()
                }
            }
            return parser.getAttributeValue(null, name)?.trim()
        }

        private fun style(parser: XmlPullParser, parent: Style): Style {
            val matrix = Matrix(parent.matrix)
            matrix.preConcat(transform(attr(parser, "transform")))
            val opacity = parent.opacity * (number(attr(parser, "opacity")) ?: 1f)
            val fill = paintColor(attr(parser, "fill"), parent.fill, number(attr(parser, "fill-opacity")))
            val stroke = paintColor(attr(parser, "stroke"), parent.stroke, number(attr(parser, "stroke-opacity")))
            val strokeWidth = length(attr(parser, "stroke-width")) ?: parent.strokeWidth
            return Style(parser.getAttributeValue(null, "id") ?: parent.id, fill, stroke, strokeWidth, opacity, matrix)
        }

        private fun shapePath(parser: XmlPullParser, name: String): Path? {
            fun n(key: String) = length(attr(parser, key)) ?: 0f
            val path = Path()
            when (name) {
                "path" -> return attr(parser, "d")?.let { PathParser.createPathFromPathData(it) }
                "rect" -> {
                    var rx = length(attr(parser, "rx"))
                    var ry = length(attr(parser, "ry"))
                    if (rx == null) rx = ry ?: 0f
                    if (ry == null) ry = rx
                    val rect = RectF(n("x"), n("y"), n("x") + n("width"), n("y") + n("height"))
                    if (rect.isEmpty) return null
                    if (rx > 0f || ry > 0f) path.addRoundRect(rect, rx, ry, Path.Direction.CW) else path.addRect(rect, Path.Direction.CW)
                }
                "circle" -> if (n("r") > 0f) path.addCircle(n("cx"), n("cy"), n("r"), Path.Direction.CW) else return null
                "ellipse" -> path.addOval(RectF(n("cx") - n("rx"), n("cy") - n("ry"), n("cx") + n("rx"), n("cy") + n("ry")), Path.Direction.CW)
                "line" -> {
                    path.moveTo(n("x1"), n("y1"))
                    path.lineTo(n("x2"), n("y2"))
                }
                else -> {
                    val points = numbers(attr(parser, "points"))
                    if (points.size < 4) return null
                    path.moveTo(points[0], points[1])
                    var i = 2
                    while (i + 1 < points.size) {
                        path.lineTo(points[i], points[i + 1])
                        i += 2
                    }
                    if (name == "polygon") path.close()
                }
            }
            return path
        }

        /** transform="matrix(...) translate(...) scale(...) rotate(...) skewX(...) skewY(...)". */
        private fun transform(value: String?): Matrix {
            val matrix = Matrix()
            if (value == null) return matrix
            for (match in Regex("""([a-zA-Z]+)\s*\(([^)]*)\)""").findAll(value)) {
                val a = numbers(match.groupValues[2])
                val step = Matrix()
                when (match.groupValues[1]) {
                    "matrix" -> if (a.size == 6) step.setValues(floatArrayOf(a[0], a[2], a[4], a[1], a[3], a[5], 0f, 0f, 1f))
                    "translate" -> if (a.isNotEmpty()) step.setTranslate(a[0], a.getOrElse(1) { 0f })
                    "scale" -> if (a.isNotEmpty()) step.setScale(a[0], a.getOrElse(1) { a[0] })
                    "rotate" -> if (a.size >= 3) step.setRotate(a[0], a[1], a[2]) else if (a.isNotEmpty()) step.setRotate(a[0])
                    "skewX" -> if (a.isNotEmpty()) step.setSkew(Math.tan(Math.toRadians(a[0].toDouble())).toFloat(), 0f)
                    "skewY" -> if (a.isNotEmpty()) step.setSkew(0f, Math.tan(Math.toRadians(a[0].toDouble())).toFloat())
                }
                matrix.preConcat(step)
            }
            return matrix
        }

        /** A fill or stroke value: none gives 0 (not painted), a missing or unknown one inherits. */
        private fun paintColor(value: String?, inherited: Int, opacity: Float?): Int {
            val color = when {
                value == null || value == "inherit" -> inherited
                value == "none" || value == "transparent" -> 0
                value == "currentColor" -> Color.BLACK
                else -> color(value) ?: inherited
            }
            return if (opacity == null || color == 0) color else withOpacity(color, opacity)
        }

        private fun color(value: String): Int? {
            val hex = value.removePrefix("#")
            if (value.startsWith("#") && hex.length == 3) {
                return color("#" + hex.map { "$it$it" }.joinToString(""))
            }
            if (value.startsWith("rgb(")) {
                val parts = value.substring(4).removeSuffix(")").split(',').map { it.trim() }
                if (parts.size != 3) return null
                val c = parts.map { p -> if (p.endsWith("%")) (p.dropLast(1).toFloatOrNull() ?: 0f) * 2.55f else p.toFloatOrNull() ?: 0f }
                return Color.rgb(c[0].toInt().coerceIn(0, 255), c[1].toInt().coerceIn(0, 255), c[2].toInt().coerceIn(0, 255))
            }
            return try { Color.parseColor(value) } catch (e: IllegalArgumentException) { null }
        }

        private fun withOpacity(color: Int, opacity: Float): Int {
            if (color == 0 || opacity >= 1f) return color
            val alpha = (Color.alpha(color) * opacity.coerceIn(0f, 1f)).toInt()
            return (color and 0xFFFFFF) or (alpha shl 24)
        }

        private fun number(value: String?): Float? = value?.toFloatOrNull()

        /** A length in user units; px, pt and dp count as user units, percentages as missing. */
        private fun length(value: String?): Float? {
            if (value == null || value.endsWith("%")) return null
            return value.removeSuffix("px").removeSuffix("pt").removeSuffix("dp").trim().toFloatOrNull()
        }

        private fun numbers(value: String?): List<Float> =
            value?.trim()?.split(Regex("""[\s,]+"""))?.mapNotNull { it.toFloatOrNull() } ?: emptyList()
    }
}
