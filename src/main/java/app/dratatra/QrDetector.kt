/*
 * Finds a QR symbol in a bit image and samples it into a square module grid. detect asks
 * MarkerLocator for the three finder centres and estimates the module size from black-white-black
 * runs around them. From that it derives the dimension and version, then searches growing windows
 * for an alignment pattern when the version has one. The four corner points build a perspective
 * transform that GridSampler reads through. callback is set by detect and reused by
 * findAlignmentInRegion, so detect must run first.
 */
package app.dratatra

import app.barcode.DecodeHint
import app.barcode.DetectFailedException
import app.barcode.ImagePoint
import app.barcode.InvalidVersionException
import app.barcode.PointCallback
import app.imaging.BitGrid
import app.imaging.DetectedGrid
import app.imaging.PerspectiveTransform
import app.qrcode.Version
import app.util3.AudioUtils
import kotlin.jvm.internal.GridSampler
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class QrDetector(private val matrix: BitGrid?) {
    private var callback: PointCallback? = null

    /**
     * Each one-way run spans a finder pattern's full width of 7 modules, so two runs are averaged
     * over 14. When one side yields NaN, the other alone is divided by 7.
     */
    private fun calcModuleSize(a: ImagePoint, b: ImagePoint): Float {
        val ab = calcModuleSizeOneWay(a.x().toInt(), a.y().toInt(), b.x().toInt(), b.y().toInt())
        val ba = calcModuleSizeOneWay(b.x().toInt(), b.y().toInt(), a.x().toInt(), a.y().toInt())
        return if (java.lang.Float.isNaN(ab)) {
            ba / 7.0f
        } else if (java.lang.Float.isNaN(ba)) {
            ab / 7.0f
        } else {
            (ab + ba) / 14.0f
        }
    }

    /**
     * Walks the line pixel by pixel and returns the distance from the start to the end of the
     * second black stretch: black, then white, then black, then the next white. If the line ends
     * inside the second black stretch, the distance to one step past the end is used; any other
     * ending gives NaN.
     */
    private fun sizeOfBlackWhiteBlackRun(
        fromX: Int, fromY: Int, toX: Int, toY: Int
    ): Float {
        // Mild variant of Bresenham's algorithm
        val steep = abs(toY - fromY) > abs(
            toX - fromX
        )
        var fX = fromX
        var fY = fromY
        var tX = toX
        var tY = toY
        // For steep lines the axes swap so x is always the major axis; realX and realY swap them
        // back when reading the image.
        if (steep) {
            fX = fromY
            fY = fromX
            tX = toY
            tY = toX
        }
        val dx = abs((tX - fX).toDouble()).toInt()
        val dy = abs((tY - fY).toDouble()).toInt()
        var error = -dx / 2
        val xStep = if (fX < tX) 1 else -1
        val yStep = if (fY < tY) 1 else -1

        // In black pixels, looking for white, first or second time.
        var state = 0
        // Loop up until x == toX, but not beyond
        val xLimit = tX + xStep
        var x = fX
        var y = fY
        while (x != xLimit) {
            val realX = if (steep) y else x
            val realY = if (steep) x else y

            // Does current pixel mean we have moved white to black or vice versa?
            // Scanning black in state 0,2 and white in state 1, so if we find the wrong
            // color, advance to next state or end if we are in state 2 already
            if (state == 1 == this.matrix!![realX, realY]) {
                if (state == 2) {
                    return AudioUtils.distance(x, y, fX, fY)
                }
                state++
            }
            error += dy
            if (error > 0) {
                if (y == tY) {
                    break
                }
                y += yStep
                error -= dx
            }
            x += xStep
        }
        return if (state == 2) AudioUtils.distance(tX + xStep, tY, fX, fY) else Float.NaN
    }

    private fun calcModuleSizeOneWay(
        fromX: Int, fromY: Int, toX: Int, toY: Int
    ): Float {
        // Measures outward from the centre, then mirrors the run to the other side. The start
        // pixel lies in both halves, hence the 1 subtracted.
        val moduleSizeEst1 = sizeOfBlackWhiteBlackRun(fromX, fromY, toX, toY)
        // Mirror the run on the other side of the start point, clipped to the image
        var otherToX = fromX - (toX - fromX)
        val scale1: Float
        // When the mirrored end leaves the image, the run is shortened proportionally on both
        // axes, keeping its direction. Example: fromX 10 and toX 50 give otherToX -30, so scale1
        // is 10/40 = 0.25 and otherToX becomes 0. With fromY 20 and toY 30, otherToY is 20 - 10 *
        // 0.25 = 17.
        if (otherToX < 0) {
            scale1 = fromX.toFloat() / (fromX - otherToX)
            otherToX = 0
        } else if (otherToX >= this.matrix!!.width()) {
            scale1 = (this.matrix.width() - 1 - fromX).toFloat() / (otherToX - fromX)
            otherToX = this.matrix.width() - 1
        } else {
            scale1 = 1.0f
        }
        val otherToY = (fromY.toFloat() - (toY - fromY) * scale1).toInt()
        var y = 0
        val scale2: Float
        // A second clip on y shortens x again by scale2; in the negative case y stays at 0, the
        // image edge.
        if (otherToY < 0) {
            scale2 = fromY.toFloat() / (fromY - otherToY)
        } else if (otherToY >= this.matrix!!.height()) {
            scale2 = (this.matrix.height() - 1 - fromY).toFloat() / (otherToY - fromY)
            y = this.matrix.height() - 1
        } else {
            y = otherToY
            scale2 = 1.0f
        }
        val endXVal = ((otherToX - fromX) * scale2 + fromX).toInt()
        return moduleSizeEst1 + sizeOfBlackWhiteBlackRun(fromX, fromY, endXVal, y) - 1.0f
    }

    @kotlin.jvm.Throws(DetectFailedException::class, InvalidVersionException::class)
    fun detect(hints: Map<DecodeHint?, Any?>?): DetectedGrid {
        this.callback = if (hints == null) {
            null
        } else {
            hints[DecodeHint.NEED_RESULT_POINT_CALLBACK] as PointCallback?
        }

        val con = MarkerLocator(
            matrix, callback
        )
        val configFinder = con.locate(hints)
        val topLeft = configFinder.topLeft()
        val topRight = configFinder.topRight()
        val bottomLeft = configFinder.bottomLeft()
        // The average of the horizontal and vertical estimates; below one pixel per module the
        // grid cannot be sampled.
        val moduleSize = (this.calcModuleSize(topLeft, topRight) +
                this.calcModuleSize(topLeft, bottomLeft)) / 2.0f
        if (moduleSize < 1.0f) {
            throw DetectFailedException.create()
        }
        // Finder centres sit 3.5 modules in from each edge, so the centre-to-centre spacing is the
        // dimension minus 7. Example: spacings of 20 and 22 modules give 42 / 2 + 7 = 28.
        var dimension = AudioUtils.round(ImagePoint.distance(topLeft, topRight) / moduleSize)
        dimension += AudioUtils.round(ImagePoint.distance(topLeft, bottomLeft) / moduleSize)
        dimension = dimension / 2 + 7
        // mod 4
        when (dimension and 3) {
            0 -> dimension++
            // 1? do nothing
            2 -> dimension--
            3 -> throw DetectFailedException.create()
        }

        if (dimension % 4 != 1) {
            throw InvalidVersionException.create()
        }
        val version: Version
        try {
            version = Version.forNumber((dimension - 17) / 4)
        } catch (ignored: IllegalArgumentException) {
            throw InvalidVersionException.create()
        }
        val provisionalVersion = version.dimension() - 7
        val alignmentCenters = version.alignmentCenters()
        var align: AlignmentPoint? = null

        if (alignmentCenters.size > 0) {
            val bottomRightX = (topRight.x() - topLeft.x()) + bottomLeft.x()
            val bottomRightY = (topRight.y() - topLeft.y()) + bottomLeft.y()

            // Tries windows of 4, 8 and 16 module sizes around the estimate. The first window that
            // finds the pattern ends the loop; if all three fail, align stays null.
            var searchOffset = 4
            while (searchOffset <= 16) {
                try {
                    // The alignment centre lies 3 modules short of the estimated bottom-right
                    // corner along the line from top-left, out of provisionalVersion modules. For
                    // version 3, that is 1 - 3/22, about 0.86 of the way.
                    val searchAreaPartial = 1.0f - 3.0f / provisionalVersion.toFloat()
                    val estAlignX = topLeft.x() + searchAreaPartial * (bottomRightX - topLeft.x())
                    val estAlignY = topLeft.y() + searchAreaPartial * (bottomRightY - topLeft.y())
                    align = this.findAlignmentInRegion(
                        moduleSize,
                        estAlignX.toInt(),
                        estAlignY.toInt(),
                        searchOffset.toFloat()
                    )
                    break
                } catch (ignored: DetectFailedException) {
                    // Try next round
                }
                searchOffset = searchOffset shl 1
            }
        }
        // The module-space coordinate of the top-right and bottom-left finder centres.
        val dimMinusThree = dimension - 3.5f
        val brX: Float
        val brY: Float
        var p3: Float
        if (align != null) {
            // The alignment pattern sits three modules inside the bottom-right corner
            p3 = dimMinusThree
            brX = align.x()
            brY = align.y()
            p3 -= 3.0f
        } else {
            p3 = dimMinusThree
            brX = (topRight.x() - topLeft.x()) + bottomLeft.x()
            brY = (topRight.y() - topLeft.y()) + bottomLeft.y()
        }

        // Maps module coordinates to image pixels for top-left, top-right, bottom-right and
        // bottom-left, in that order. Without an alignment point, the bottom-right pair is the
        // parallelogram corner at the finder-centre coordinate.
        val transform = PerspectiveTransform.fromPoints(
            3.5f,
            3.5f,
            dimMinusThree,
            3.5f,
            p3,
            p3,
            3.5f,
            dimMinusThree,
            topLeft.x(),
            topLeft.y(),
            topRight.x(),
            topRight.y(),
            brX,
            brY,
            bottomLeft.x(),
            bottomLeft.y()
        )

        val bits = GridSampler.sample(
            matrix!!,
            dimension,
            dimension,
            transform
        )
        val points: Array<ImagePoint>

        // Result points are bottom-left, top-left and top-right, followed by the alignment point
        // only when one was found.
        if (align == null) {
            points = arrayOf(bottomLeft, topLeft, topRight)
        } else {
            points = arrayOf(bottomLeft, topLeft, topRight, align)
        }
        return DetectedGrid(bits, points)
    }

    @kotlin.jvm.Throws(
        DetectFailedException::class
    )
    protected fun findAlignmentInRegion(
        moduleSize: Float,
        estAlignX: Int,
        estAlignY: Int,
        sizeMultiplier: Float
    ): AlignmentPoint {
        // The window spans allowance pixels each side of the estimate, clipped to the image;
        // module size 5 with multiplier 4 gives 20. A window narrower than three modules on either
        // axis throws, which detect catches so it can retry with a larger multiplier.
        val allowance = (sizeMultiplier * moduleSize).toInt()
        val alignmentAreaLeftX = max(0, estAlignX - allowance)
        val alignmentAreaRightX = min(this.matrix!!.width() - 1, estAlignX + allowance)
        if (alignmentAreaRightX - alignmentAreaLeftX < moduleSize * 3) {
            throw DetectFailedException.create()
        }

        val alignmentAreaTopY = max(0, estAlignY - allowance)
        val alignmentAreaBottomY = min(this.matrix.height() - 1, estAlignY + allowance)
        if (alignmentAreaBottomY - alignmentAreaTopY < moduleSize * 3) {
            throw DetectFailedException.create()
        }

        return AlignmentFinder(
            this.matrix,
            alignmentAreaLeftX,
            alignmentAreaTopY,
            alignmentAreaRightX - alignmentAreaLeftX,
            alignmentAreaBottomY - alignmentAreaTopY,
            moduleSize,
            this.callback
        ).find()
    }
}
