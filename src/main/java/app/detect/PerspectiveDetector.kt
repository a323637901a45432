/*
 * Finds a grid of black and white modules inside a binary image and resamples it into a bit
 * matrix. The constructor prepares a white-rectangle search around the image center, and detect()
 * takes its four corners as a, b, c and d. detect() then uses countTransitions, which counts
 * colour changes along a pixel line, to find the quietest sides and to rotate the corners so that
 * those sides meet at b. It re-estimates d from module counts, moves every corner inwards with
 * pushOutward and pointBetween, and derives even grid sizes. It then samples the image through a
 * perspective transform. The only state is the image and the rectangle detector built from it.
 */
package app.detect

import com.google.zxing.NotFoundException
import com.google.zxing.ResultPoint
import com.google.zxing.common.BitMatrix
import com.google.zxing.common.DetectorResult
import com.google.zxing.common.GridSampler
import com.google.zxing.common.PerspectiveTransform
import com.google.zxing.common.detector.WhiteRectangleDetector

/**
 * The sampler is given the image, 10, and half of image.width and image.height.
 */
class PerspectiveDetector @Throws(NotFoundException::class) constructor(private val image: BitMatrix) {
    /**
     * Built once at construction, so a failing rectangle setup throws there; each detect() call
     * runs a new search with it.
     */
    private val sampler = WhiteRectangleDetector(image, 10, image.width / 2, image.height / 2)

    /**
     * Moves a point one pixel farther from the given center on each axis. A coordinate exactly at
     * the center counts as not less and moves by +1. Example: (10, 20) with center (15, 15)
     * becomes (9, 21).
     */
    private fun pushOutward(point: ResultPoint, centerX: Float, centerY: Float): ResultPoint {
        var px = point.x
        var py = point.y
        px = if (px < centerX) px - 1.0f else px + 1.0f
        py = if (py < centerY) py - 1.0f else py + 1.0f
        return ResultPoint(px, py)
    }

    /**
     * Returns the point 1/(divisions + 1) of the way from `from` to `to`, so a larger divisions
     * gives a smaller step. Example: from (0, 0) to (10, 20) with divisions 4 gives (2, 4).
     * Swapping the arguments gives the point near the other end.
     */
    private fun pointBetween(from: ResultPoint, to: ResultPoint, divisions: Int): ResultPoint {
        val fx = from.x
        val fy = from.y
        val tx = to.x
        val ty = to.y
        val dx = tx - fx
        val dy = ty - fy
        val count = (divisions + 1).toFloat()
        return ResultPoint(fx + dx / count, fy + dy / count)
    }

    // Walks the line between both points (Bresenham) and counts black/white changes
    private fun countTransitions(from: ResultPoint, to: ResultPoint): Int {
        var x0 = from.x.toInt()
        var y0 = from.y.toInt()
        val x1 = to.x.toInt()
        // Only the end y is clamped to image.height-1; the start and both x values are used as given.
        val y1 = minOf(image.height - 1, to.y.toInt())
        // For lines steeper than 45 degrees the axes are swapped, so the loop always steps one
        // unit along the longer axis. image.get is then called with the coordinates swapped back.
        val steep = Math.abs(y1 - y0) > Math.abs(x1 - x0)

        var sx: Int = x0
        var sy: Int = y0
        var ex: Int = x1
        var ey: Int = y1
        var lastX: Int
        var lastY: Int
        if (steep) {
            sx = y0
            sy = x0
            ex = y1
            ey = x1
        }

        val dx = Math.abs(ex - sx)
        val dy = Math.abs(ey - sy)
        // Error starts at minus half the major span. Each step adds the minor span; once the error
        // is positive, the minor coordinate advances by one and the major span is subtracted,
        // which spreads the minor steps evenly.
        var error = -dx / 2
        val stepX = if (sx < ex) 1 else -1
        val stepY = if (sy < ey) 1 else -1

        var total = 0
        lastX = sx
        lastY = sy
        // Seeding with the start pixel means the first pass compares that pixel with itself and
        // never counts.
        var lastBlack = if (steep) {
            image.get(sy, sx)
        } else {
            image.get(sx, sy)
        }

        // Samples each pixel from the start up to, but not including, the end on the major axis,
        // so equal ends give 0. Example: pixels B W W B B from x=0 to x=4 give 2 changes, and the
        // last pixel is not read.
        while (lastX != ex) {
            val currentBlack = if (steep) {
                image.get(lastY, lastX)
            } else {
                image.get(lastX, lastY)
            }

            if (currentBlack != lastBlack) {
                total += 1
                lastBlack = currentBlack
            }

            error += dy
            if (error > 0) {
                // Stops early once the minor axis has already reached its end.
                if (lastY == ey) break
                lastY += stepY
                error -= dx
            }

            lastX += stepX
        }

        return total
    }

    /**
     * Throws NotFoundException when the rectangle search fails or when neither corrected fourth
     * corner lies inside the image. Failures from the grid sampler also propagate.
     */
    @Throws(NotFoundException::class)
    fun detect(): DetectorResult {
        val corners = sampler.detect()
        // Indexes 3 and 2 are swapped, so a-b, b-c, c-d and d-a are used as the four sides.
        var a = corners[0]
        var b = corners[1]
        var c = corners[3]
        var d = corners[2]

        var scoreRight = countTransitions(a, b)
        var scoreBottom = countTransitions(b, c)
        var scoreLeft = countTransitions(c, d)
        var scoreTop = countTransitions(d, a)

        // Rotate so that the side with the fewest transitions comes first
        var ordered = arrayOf(d, a, b, c)
        // scoreRight is reused as the running minimum. Each test is strict, so on a tie the
        // earlier side wins. The winning side always ends up between ordered[1] and ordered[2],
        // that is, between the new b and c.
        if (scoreRight > scoreBottom) {
            scoreRight = scoreBottom
            ordered = arrayOf(a, b, c, d)
        }
        if (scoreRight > scoreLeft) {
            scoreRight = scoreLeft
            ordered = arrayOf(b, c, d, a)
        }
        if (scoreRight > scoreTop) {
            ordered = arrayOf(c, d, a, b)
        }

        a = ordered[0]
        b = ordered[1]
        c = ordered[2]
        d = ordered[3]

        // Example: 9 transitions along a-d give a step of 40, so the two probes sit 1/41 of b-c
        // away from b and from c.
        val guessStepA = (countTransitions(a, d) + 1) * 4
        val guessA1 = pointBetween(b, c, guessStepA)
        val guessA2 = pointBetween(c, b, guessStepA)
        val scoreA1 = countTransitions(guessA1, a)
        val scoreA2 = countTransitions(guessA2, d)

        // The probe with fewer changes marks the second quiet side. Keeping or rotating the order
        // makes the two quiet sides a-b and b-c, meeting at b.
        ordered = if (scoreA1 < scoreA2) {
            arrayOf(a, b, c, d)
        } else {
            arrayOf(b, c, d, a)
        }

        a = ordered[0]
        b = ordered[1]
        c = ordered[2]
        d = ordered[3]

        // The counts along a-d and b-d decide how far topLeft and topRight are moved off a and c
        // toward b, so the counts to d are taken slightly inside the edges.
        var dimTop = countTransitions(a, d)
        var dimAdjusted = dimTop
        val stepTop = (countTransitions(b, d) + 1) * 4
        val topLeft = pointBetween(a, b, stepTop)
        val topRight = pointBetween(c, b, (dimAdjusted + 1) * 4)
        var dimLeft = countTransitions(topLeft, d)
        var dimBottom = countTransitions(topRight, d)

        // finalRight is d moved by 1/(dimLeft + 1) of the vector from b to c, and finalTop is d
        // moved by 1/(dimBottom + 1) of the vector from b to a. Example: b (10, 10), c (10, 90), d
        // (90, 90) and dimLeft 9 give finalRight (90, 98).
        var scaledRight = d.x
        var scaledTop = c.x - b.x
        var scaledDimLeft = dimLeft + 1
        var rightTop = scaledRight + scaledTop / scaledDimLeft
        scaledRight = d.y
        scaledTop = c.y - b.y
        scaledDimLeft = dimLeft + 1
        val finalRight = ResultPoint(rightTop, scaledRight + scaledTop / scaledDimLeft)

        scaledRight = d.x
        scaledTop = a.x - b.x
        scaledDimLeft = dimBottom + 1
        rightTop = scaledRight + scaledTop / scaledDimLeft
        scaledRight = d.y
        scaledTop = a.y - b.y
        scaledDimLeft = dimBottom + 1
        val finalTop = ResultPoint(rightTop, scaledRight + scaledTop / scaledDimLeft)

        // finalTop wins when both are inside and its transition sum is not larger. When neither is
        // inside, NotFoundException.getNotFoundInstance() is thrown.
        var adjustedLeft: ResultPoint? = null
        // When both candidates lie inside, the one whose lines to topLeft and topRight cross more
        // changes is kept, and a tie keeps finalTop. A single inside candidate is taken as is.
        if (isInside(finalRight)) {
            adjustedLeft = if (isInside(finalTop) && countTransitions(topLeft, finalRight) + countTransitions(topRight, finalRight) <= countTransitions(topLeft, finalTop) + countTransitions(topRight, finalTop)) {
                finalTop
            } else {
                finalRight
            }
        } else if (isInside(finalTop)) {
            adjustedLeft = finalTop
        }
        if (adjustedLeft == null) throw NotFoundException.getNotFoundInstance()

        // Only d is replaced; a, b and c keep the order set by the quiet-side steps.
        ordered[3] = adjustedLeft
        a = ordered[0]
        b = ordered[1]
        c = ordered[2]
        d = ordered[3]

        // Counts are redone with the corrected d. Each count plus one sets how far a and c are
        // moved toward b before counting to d again.
        dimTop = countTransitions(a, d) + 1
        dimAdjusted = countTransitions(c, d) + 1
        val tempRight = pointBetween(a, b, dimAdjusted * 4)
        val tempTop = pointBetween(c, b, dimTop * 4)
        dimTop = countTransitions(tempRight, d)
        dimAdjusted = countTransitions(tempTop, d)
        dimLeft = dimTop + 1
        dimBottom = dimAdjusted + 1

        // Both sizes are rounded up to even. Example: 13 transitions give 14, which stays 14,
        // while 14 transitions give 15, which becomes 16.
        if ((dimLeft and 1) == 1) {
            dimLeft++
        }
        // From here dimTop holds the even count measured from c's side, and dimLeft the one from
        // a's side.
        dimTop = if ((dimBottom and 1) == 1) {
            dimBottom + 1
        } else {
            dimBottom
        }

        // The centroid of the four corners decides, per axis, which way pushOutward moves each
        // corner.
        val centerX = (a.x + b.x + c.x + d.x) / 4.0f
        val centerY = (a.y + b.y + c.y + d.y) / 4.0f
        val tr = pushOutward(a, centerX, centerY)
        val tl1 = pushOutward(b, centerX, centerY)
        val br1 = pushOutward(c, centerX, centerY)
        val bl1 = pushOutward(d, centerX, centerY)
        // stepsAlong is used along a-b and c-d, and stepsAcross along a-d and b-c. Example: dimTop
        // 16 gives stepsAlong 64, a shift of 1/65 of that side.
        val stepsAlong = dimTop * 4
        val stepsAcross = dimLeft * 4
        // Move each corner half a module inwards along both adjacent sides
        val left = pointBetween(pointBetween(tr, tl1, stepsAlong), bl1, stepsAcross)
        val top = pointBetween(pointBetween(tl1, tr, stepsAlong), br1, stepsAcross)
        val rightPointOffset = pointBetween(pointBetween(br1, bl1, stepsAlong), tl1, stepsAcross)
        val bottom = pointBetween(pointBetween(bl1, br1, stepsAlong), tr, stepsAcross)

        // The final counts run between the inset points: left to bottom follows a-d, and
        // rightPointOffset to bottom follows c-d.
        dimTop = countTransitions(left, bottom) + 1
        var dimension = countTransitions(rightPointOffset, bottom) + 1
        if ((dimTop and 1) == 1) {
            dimTop++
        }
        if ((dimension and 1) == 1) {
            dimension++
        }
        // Sides of similar length are treated as a square grid
        if (dimTop * 4 < dimension * 6 && dimension * 4 < dimTop * 6) {
            // Example: 14 and 18 pass both tests (56 < 108 and 72 < 84) and both become 18. 12 and
            // 20 fail (80 is not below 72) and stay as they are.
            dimTop = maxOf(dimTop, dimension)
            dimension = dimTop
        }

        // Cell centres from 0.5 to size - 0.5 map onto the inset points. The first grid index runs
        // from the a-side point toward the d-side point over dimTop cells, and the second toward
        // the b-side point over dimension cells.
        val bits = GridSampler.getInstance().sampleGrid(
            image,
            dimTop,
            dimension,
            PerspectiveTransform.quadrilateralToQuadrilateral(
                0.5f,
                0.5f,
                dimTop.toFloat() - 0.5f,
                0.5f,
                dimTop.toFloat() - 0.5f,
                dimension.toFloat() - 0.5f,
                0.5f,
                dimension.toFloat() - 0.5f,
                left.x,
                left.y,
                bottom.x,
                bottom.y,
                rightPointOffset.x,
                rightPointOffset.y,
                top.x,
                top.y
            )
        )

        // The points are the inset corners, in the order of a, b, c and d.
        return DetectorResult(bits, arrayOf(left, top, rightPointOffset, bottom))
    }

    /**
     * x may range from 0 to width - 1 inclusive, and y must be above 0 and at most height - 1.
     */
    private fun isInside(point: ResultPoint): Boolean {
        return point.x >= 0.0f && point.x <= (image.width - 1).toFloat() && point.y > 0.0f && point.y <= (image.height - 1).toFloat()
    }
}
