/*
 * Locates four corner points of a region of set bits in a zxing BitMatrix. The constructor fixes a
 * start box around a camera point and rejects any box that leaves the matrix. detectCorners() then
 * pushes each box edge outward in turn until it passes the set bits, and repeats until a whole
 * pass meets no set bit. Finally it grows short diagonals in from each box corner through
 * findBlackPointOnSegment to pick the first set bit near that corner, and it reports every failure
 * as NotFoundException.
 */
package app.util3;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;

/**
 * Finds four corner points of a region around a start point in a BitMatrix. Cells are tested with
 * i(x, y).
 */
public final class CornerDetector {
    private final BitMatrix matrix;
    /**
     * Upper limit for bottom; an edge counts as outside once it reaches this value.
     */
    private final int width;
    private final int height;
    /**
     * These starting edges stay unchanged because detectCorners() copies them into locals, so
     * repeated calls start from the same box.
     */
    private final int left;
    private final int right;
    private final int top;
    private final int bottom;

    /**
     * The box reaches areaSize / 2 either side of (cameraX, cameraY). For example, areaSize 31 at
     * (100, 80) gives left 85, right 115, top 65 and bottom 95. Throughout this class, right is
     * bounded by height (getWidth()) and bottom by width (getHeight()), so change every check together.
     */
    public CornerDetector(BitMatrix image, int areaSize, int cameraX, int cameraY) throws NotFoundException {
       matrix = image;
       width = image.getHeight();
       height = image.getWidth();
       int halfSize = areaSize / 2;
       left = cameraX - halfSize;
       right = cameraX + halfSize;
       top = cameraY - halfSize;
       bottom = cameraY + halfSize;
       // The box must lie strictly inside the limits: areaSize 31 at cameraX 10 gives left -5 and
       // fails, and an even areaSize such as 30 still spans 31 cells because halfSize is 15.
       if (top < 0 || left < 0 || bottom >= width || right >= height) {
          throw NotFoundException.getNotFoundInstance();
       }
    }

    /**
     * Returns true at the first set bit on one straight line from fromX to toX inclusive; with
     * isVertical true it walks x along row fixedY, otherwise it walks y down column fixedY.
     */
    private boolean scanLine(int fromX, int toX, int fixedY, boolean isVertical) {
        boolean result = false;
        if (isVertical) {
            for(int x = fromX; x <= toX; ++x) {
                if (matrix.get(x, fixedY)) {
                    result = true;
                    break;
                }
            }
        } else {
            for(int y = fromX; y <= toX; ++y) {
                if (matrix.get(fixedY, y)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Samples dist points from the start toward the end, where dist is the rounded segment length,
     * and returns the first set one. For (10, 20) to (13, 23), dist is round(4.24) = 4 with steps
     * of 0.75, which tests (10, 20), (11, 21), (12, 22) and (12, 22); the end point itself is
     * never tested, and a dist of 0 tests nothing and returns null.
     */
    private ResultPoint findBlackPointOnSegment(float startX, float startY, float endX, float endY) {
        int dist = AudioUtils.round(AudioUtils.distance(startX, startY, endX, endY));
        float xStep = (endX - startX) / (float)dist;
        float yStep = (endY - startY) / (float)dist;
        ResultPoint result = null;

        for(int i = 0; i < dist; ++i) {
            int x = AudioUtils.round((float)i * xStep + startX);
            int y = AudioUtils.round((float)i * yStep + startY);
            if (matrix.get(x, y)) {
                result = new ResultPoint((float)x, (float)y);
                break;
            }
        }
        return result;
    }

    // Grows the box outwards until all four borders are free of black points,
    // then searches diagonally inwards from each corner for the nearest black point.
    public final ResultPoint[] detectCorners() throws NotFoundException {
        int left = this.left;
        int right = this.right;
        int top = this.top;
        int bottom = this.bottom;
        // hasMoved starts true so that the first pass runs; the four edge flags record whether
        // each edge has ever met a set bit and persist across passes.
        boolean hasMoved = true;
        boolean hasBlackPointOnRightEdge = false;
        boolean hasBlackPointOnBottomEdge = false;
        boolean hasBlackPointOnLeftEdge = false;
        boolean hasBlackPointOnTopEdge = false;

        boolean containsBlackPoint;
        label192: {
            do {
                // A pass in which no edge met a set bit means the box has settled, and this is the
                // only successful exit.
                if (!hasMoved) {
                    containsBlackPoint = false;
                    break label192;
                }

                boolean hasBlackPointOnDiagram = true;
                hasMoved = false;
                // Before its first set bit the right edge advances over empty columns; after that
                // it advances only while the scanned column still holds one, and it stops on the
                // first clear column past the region.
                while ((hasBlackPointOnDiagram || !hasBlackPointOnRightEdge) && right < this.height) {
                    hasBlackPointOnDiagram = scanLine(top, bottom, right, false);
                    if (hasBlackPointOnDiagram) {
                        ++right;
                        hasBlackPointOnRightEdge = true;
                        hasMoved = true;
                    } else if (!hasBlackPointOnRightEdge) {
                        ++right;
                    }
                }

                // Reaching the matrix limit, for example when no set bit lies to the right, ends
                // the search with failure.
                if (right >= this.height) {
                    containsBlackPoint = true;
                    break label192;
                }

                hasBlackPointOnDiagram = true;
                // The bottom edge scans rows from left to the updated right, so it also sees what
                // the right pass uncovered.
                while ((hasBlackPointOnDiagram || !hasBlackPointOnBottomEdge) && bottom < this.width) {
                    hasBlackPointOnDiagram = scanLine(left, right, bottom, true);
                    if (hasBlackPointOnDiagram) {
                        ++bottom;
                        hasBlackPointOnBottomEdge = true;
                        hasMoved = true;
                    } else if (!hasBlackPointOnBottomEdge) {
                        ++bottom;
                    }
                }

                if (bottom >= this.width) {
                    containsBlackPoint = true;
                    break label192;
                }

                hasBlackPointOnDiagram = true;
                // Left and top move toward 0 under the same rules and fail once they drop below
                // it.
                while ((hasBlackPointOnDiagram || !hasBlackPointOnLeftEdge) && left >= 0) {
                    hasBlackPointOnDiagram = scanLine(top, bottom, left, false);
                    if (hasBlackPointOnDiagram) {
                        --left;
                        hasBlackPointOnLeftEdge = true;
                        hasMoved = true;
                    } else if (!hasBlackPointOnLeftEdge) {
                        --left;
                    }
                }

                if (left < 0) {
                    containsBlackPoint = true;
                    break label192;
                }

                hasBlackPointOnDiagram = true;
                while ((hasBlackPointOnDiagram || !hasBlackPointOnTopEdge) && top >= 0) {
                    hasBlackPointOnDiagram = scanLine(left, right, top, true);
                    if (hasBlackPointOnDiagram) {
                        --top;
                        hasBlackPointOnTopEdge = true;
                        hasMoved = true;
                    } else if (!hasBlackPointOnTopEdge) {
                        --top;
                    }
                }
            } while(top >= 0);

            // Reached only when top dropped below 0, which also counts as failure.
            containsBlackPoint = true;
        }

        if (containsBlackPoint) {
            throw NotFoundException.getNotFoundInstance();
        } else {
            // maxSize bounds the diagonal length: a box from left 85 to right 115 tries lengths 1
            // to 29.
            int maxSize = right - left;
            ResultPoint topLeft = null;

            int ti;
            // Grows a diagonal across the corner at (left, bottom) by one step per try and keeps
            // the first set bit found; none within maxSize means failure.
            for(ti = 1; topLeft == null && ti < maxSize; ++ti) {
                topLeft = findBlackPointOnSegment((float)left, (float)(bottom - ti), (float)(left + ti), (float)bottom);
            }

            if (topLeft == null) {
                throw NotFoundException.getNotFoundInstance();
            } else {
                ResultPoint topRight = null;

                // Same search for the corner at (left, top).
                for(ti = 1; topRight == null && ti < maxSize; ++ti) {
                    topRight = findBlackPointOnSegment((float)left, (float)(top + ti), (float)(left + ti), (float)top);
                }

                if (topRight == null) {
                    throw NotFoundException.getNotFoundInstance();
                } else {
                    ResultPoint bottomRight = null;

                    // Same search for the corner at (right, top), walking leftward.
                    for(ti = 1; bottomRight == null && ti < maxSize; ++ti) {
                        bottomRight = findBlackPointOnSegment((float)right, (float)(top + ti), (float)(right - ti), (float)top);
                    }

                    if (bottomRight == null) {
                        throw NotFoundException.getNotFoundInstance();
                    } else {
                        ResultPoint bottomLeft = null;

                        // Same search for the corner at (right, bottom).
                        for(ti = 1; bottomLeft == null && ti < maxSize; ++ti) {
                            bottomLeft = findBlackPointOnSegment((float) right, (float) (bottom - ti), (float) (right - ti), (float) bottom);
                        }

                        if (bottomLeft == null) {
                            throw NotFoundException.getNotFoundInstance();
                        } else {
                            float x = topLeft.getX();
                            float y = topLeft.getY();
                            float x1 = topRight.getX();
                            float y1 = topRight.getY();
                            float x2 = bottomLeft.getX();
                            float y2 = bottomLeft.getY();
                            float x3 = bottomRight.getX();
                            float y3 = bottomRight.getY();
                            // The points come out in the order of the corners (left, top), (left,
                            // bottom), (right, top) and (right, bottom), each moved one unit per
                            // axis, and the directions depend on whether the last point lies left
                            // of height / 2. For example, (40, 30) from (left, top) becomes (39,
                            // 31) in the first layout and (41, 31) in the second.
                            return x2 < (float) this.height / 2.0F ? new ResultPoint[]{
                                    new ResultPoint(x1 - 1.0F, y1 + 1.0F),
                                    new ResultPoint(x + 1.0F, y + 1.0F),
                                    new ResultPoint(x3 - 1.0F, y3 - 1.0F),
                                    new ResultPoint(x2 + 1.0F, y2 - 1.0F)
                            } : new ResultPoint[]{
                                    new ResultPoint(x1 + 1.0F, y1 + 1.0F),
                                    new ResultPoint(x + 1.0F, y - 1.0F),
                                    new ResultPoint(x3 - 1.0F, y3 + 1.0F),
                                    new ResultPoint(x2 - 1.0F, y2 - 1.0F)
                            };
                        }
                    }
                }
            }
        }
    }
}
