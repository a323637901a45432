/*
 * Joins byte arrays in order into one new array sized in a first pass: [1,2] and [3] give [1,2,3],
 * and null input gives null.
 */
package app.core

object ByteArrayUtils {
    @JvmStatic
    fun concat(data: Array<ByteArray>?): ByteArray? {
        if (data == null) return null
        var totalSize = 0
        for (d in data) totalSize += d.size
        val concatData = ByteArray(totalSize)
        var dstOffset = 0
        for (d in data) {
            System.arraycopy(d, 0, concatData, dstOffset, d.size)
            dstOffset += d.size
        }
        return concatData
    }
}
