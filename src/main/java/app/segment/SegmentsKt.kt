package app.segment

import app.bytes.SegmentedByteString

 fun findSegmentIndex(byteStringSegments: SegmentedByteString, index: Int): Int {
    // Searches the directory within the segment count; a miss yields the insertion point
    val result = byteStringSegments.directory.binarySearch(index + 1, 0, byteStringSegments.segments.size)
    // inv() turns a miss's -(insertionPoint + 1) back into the insertion point.
    return if (result < 0) result.inv() else result
}
