/*
 * Represents one logical byte string whose bytes are spread over several arrays, without joining
 * them. The directory maps logical offsets to a segment and to a position inside that segment's
 * array. Lookups, comparisons, hashing and digests walk the segments in order and touch only each
 * segment's used slice. Writing to a Buffer hands over the segment arrays themselves, while text
 * and encoding calls first copy everything into one contiguous ByteString.
 */
package app.bytes

import app.segment.findSegmentIndex
import java.security.MessageDigest

/**
 * The directory holds 2 × segments.size ints: entry s is the logical end offset of segment s, and
 * entry segments.size + s is where its bytes start inside segments[s]. For example, slices of 3
 * bytes from index 2 and 5 bytes from index 0 give [3, 8, 2, 0]. The base class receives empty
 * data, so every content read goes through the overrides below.
 */
class SegmentedByteString(
    @Transient
    val segments: Array<ByteArray>,
    @Transient
    val directory: IntArray
) : ByteString(ByteString.EMPTY.data()) {

    /**
     * Feeds each segment's slice to the digest in segment order, so the result is the same as
     * digesting the joined bytes. A segment's length is its end offset minus the previous end
     * offset.
     */
    override fun digest(algorithm: String): ByteString {
        val digest = java.security.MessageDigest.getInstance(algorithm)
        var segmentOffset = 0
        for (s in segments.indices) {
            val segmentPos = directory[s + segments.size]
            val segmentSize = directory[s] - segmentOffset
            digest.update(segments[s], segmentPos, segmentSize)
            segmentOffset += segmentSize
        }
        val digestBytes = digest.digest()
        return ByteString(digestBytes)
    }

    /**
     * The last end offset in the directory is the total length, 8 in the [3, 8, 2, 0] example.
     */
    override fun size(): Int {
        val lastSegmentOffset = directory[segments.size - 1]
        return lastSegmentOffset
    }

    /**
     * Any ByteString of equal length is compared byte by byte over the whole length, whatever its
     * storage.
     */
    override fun equals(other: Any?): Boolean {
        return when {
            other === this -> true
            other !is ByteString -> false
            other.size() != this.size() -> false
            else -> this.regionEquals(other, this.size())
        }
    }

    override fun getByte(pos: Int): Byte {
        // Rejects a pos outside 0 until size before any segment is read.
        app.bytes.Channel.checkOffsetAndCount(directory[segments.size - 1].toLong(), pos.toLong(), 1L)

        val s = app.segment.findSegmentIndex(this, pos)
        // With [3, 8, 2, 0], pos 4 falls in segment 1, whose logical start is 3 and array start is
        // 0, so the byte is segments[1][4 - 3 + 0] = segments[1][1].
        val segmentOffset = if (s == 0) 0 else directory[s - 1]
        val segmentPos = directory[s + segments.size]

        return segments[s][pos - segmentOffset + segmentPos]
    }

    override fun hashCode(): Int {
        var result = this.getCachedHashCode()
        // A result of 0 is treated as not yet computed, so a string that truly hashes to 0 is
        // rehashed on every call.
        if (result != 0) return result

        result = 1
        var segmentOffset = 0
        for (s in segments.indices) {
            val segmentPos = directory[s + segments.size]
            val segmentSize = directory[s] - segmentOffset
            val segment = segments[s]

            var i = segmentPos
            val limit = segmentPos + segmentSize
            while (i < limit) {
                // Bytes are folded in logical order, so the bytes 1 and 2 give (1 × 31 + 1) × 31 +
                // 2 = 994.
                result = result * 31 + segment[i]
                ++i
            }

            segmentOffset += segmentSize
        }

        this.setCachedHashCode(result)
        return result
    }

    override fun rangeEquals(offset: Int, other: ByteArray, otherOffset: Int, byteCount: Int): Boolean {
        // Returns false without reading anything when either range falls outside its array.
        if (offset < 0 || offset > this.size() - byteCount || otherOffset < 0 || otherOffset > other.size - byteCount) return false
        var segmentIndex = app.segment.findSegmentIndex(this, offset)
        var segmentOffset = offset
        var segmentLimit = otherOffset
        var bytesLimit = byteCount

        while (true) {
            if (bytesLimit <= 0) return true
            val segmentIndexOffset = if (segmentIndex == 0) 0 else directory[segmentIndex - 1]
            val segmentPos = directory[segments.size + segmentIndex]
            // Compares only up to the end of the current segment, or fewer bytes if fewer remain,
            // then moves on to the next segment.
            val segmentSize = Math.min(bytesLimit, directory[segmentIndex] - segmentIndexOffset + segmentIndexOffset - segmentOffset)
            // Converts the logical offset into an index in the segment array: the offset minus the
            // segment's logical start, plus its array start.
            if (!app.bytes.Channel.arrayRangeEquals(segments[segmentIndex], segmentOffset - segmentIndexOffset + segmentPos, other, segmentLimit, segmentSize)) break

            segmentLimit += segmentSize
            segmentOffset += segmentSize
            bytesLimit -= segmentSize
            ++segmentIndex
        }

        return false
    }

    /**
     * The offset parameter acts as a byte count: the first offset bytes of this string are checked
     * against the same logical positions in other, one segment slice at a time.
     */
    override fun regionEquals(other: ByteString, offset: Int): Boolean {
        if (this.size() - offset < 0) return false

        var segmentIndex = app.segment.findSegmentIndex(this, 0)
        var segmentOffset = 0
        var segmentLimit = 0
        val bytesLimit = 0 + offset

        while (segmentLimit < bytesLimit) {
            val segmentIndexOffset = if (segmentIndex == 0) 0 else directory[segmentIndex - 1]
            val segmentPos = directory[segments.size + segmentIndex]
            val segmentSize = Math.min(bytesLimit, directory[segmentIndex] - segmentIndexOffset + segmentIndexOffset) - segmentLimit
            if (!other.rangeEquals(segmentOffset, segments[segmentIndex], segmentLimit - segmentIndexOffset + segmentPos, segmentSize)) return false

            segmentOffset += segmentSize
            segmentLimit += segmentSize
            ++segmentIndex
        }

        return true
    }

    /**
     * Bounds are not checked here, so offset and byteCount must lie within size.
     */
    override fun write(buffer: app.bytes.Buffer, offset: Int, byteCount: Int) {
        val bytesLimit = offset + byteCount
        var segmentIndex = app.segment.findSegmentIndex(this, offset)
        var segmentOffset = offset

        while (segmentOffset < bytesLimit) {
            val segmentIndexOffset = if (segmentIndex == 0) 0 else directory[segmentIndex - 1]
            val segmentPos = directory[segments.size + segmentIndex]
            val segmentSize = Math.min(bytesLimit, directory[segmentIndex] - segmentIndexOffset + segmentIndexOffset) - segmentOffset
            val segmentPos2 = segmentOffset - segmentIndexOffset + segmentPos

            // Each new Segment wraps the existing segment array with start and limit set to the
            // requested slice, so no bytes are copied.
            val segment = Segment(segments[segmentIndex], segmentPos2, segmentPos2 + segmentSize, true, false)
            var current = buffer.head
            // An empty buffer gets a one-element circular list that points to itself.
            if (current == null) {
                segment.prev = segment
                segment.next = segment
                buffer.head = segment
            } else {
                val head = current
                // head.prev is the tail of the circular list, so pushing after it appends in
                // order.
                current = head!!.prev
                current!!.push(segment)
            }

            segmentOffset += segmentSize
            ++segmentIndex
        }

        // The buffer's size is grown once by the total count after all segments are linked.
        buffer.setSize(buffer.size() + byteCount.toLong())
    }

    fun copyBytes(): ByteArray {
        val result = ByteArray(this.size())
        var resultOffset = 0
        var s = 0
        val segmentsSize = segments.size
        while (s < segmentsSize) {
            val segmentPos = directory[s + segments.size]
            // resultOffset always equals segment s's logical start, so this difference is exactly
            // the segment's length.
            val segmentSize = directory[s] - resultOffset

            segments[s].copyInto(result, resultOffset, segmentPos, segmentPos + segmentSize)

            resultOffset += segmentSize
            ++s
        }
        return result
    }

    /**
     * Text, Base64, lowercasing and toString all go through this full contiguous copy.
     */
    private fun toByteString(): ByteString {
        return ByteString(this.copyBytes())
    }

    override fun utf8(): String {
        return this.toByteString().utf8()
    }

    override fun base64(): String {
        return this.toByteString().base64()
    }

    override fun toByteArray(): ByteArray {
        return this.copyBytes()
    }

    override fun toAsciiLowercase(): ByteString {
        return this.toByteString().toAsciiLowercase()
    }

    override fun toString(): String {
        return this.toByteString().toString()
    }
}
