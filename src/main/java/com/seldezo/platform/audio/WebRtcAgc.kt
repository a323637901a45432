/*
 * Applies native gain control to a stream of 16-bit samples and creates the native instance on the
 * first process call. Input is added to a tail buffer, and whatever the native call returns is
 * treated as consumed from the tail's front. flush drains the tail in zero-padded blocks, then
 * destroys the native instance, so a later process creates a new one.
 */
package com.seldezo.platform.audio

import app.core2.ArrayUtils
import kotlin.math.abs

class WebRtcAgc(val sampleRate: Int) {
    /**
     * This single-element level array is passed to every native call and keeps its value between
     * calls.
     */
    private val levelBuffer = IntArray(1)
    private var agcHandle: Long = 0
    private var tail = ShortArray(0)
    private val targetDb = 2

    private external fun newAgc(sampleRate: Int, targetDB: Int): Long
    private external fun applyGain(handle: Long, sampleRate: Int, buffer: ShortArray?, captureLevel: IntArray?): ShortArray?
    private external fun destroyAgc(handle: Long)

    fun process(audio: ShortArray): ShortArray {
        if (agcHandle == 0L) {
            agcHandle = newAgc(sampleRate, abs(targetDb))
        }
        // If creation fails, the handle stays 0: audio passes through unchanged, and creation is
        // tried again on the next call.
        if (agcHandle == 0L || audio.isEmpty()) {
            return audio
        }
        tail = ArrayUtils.concat(tail, audio)
        val out = applyGain(agcHandle, sampleRate, tail, levelBuffer)
        if (out != null) {
            // For example, with 250 samples buffered and 160 returned, the slice starts at 160
            // with length 90, so 90 samples wait for the next call.
            tail = ArrayUtils.slice(tail, out.size, tail.size - out.size) ?: ShortArray(0)
            return out
        }
        // A null result keeps the whole tail, including the new input, for a later call.
        return ShortArray(0)
    }

    fun flush(): ShortArray {
        if (agcHandle == 0L) {
            return ShortArray(0)
        }
        var flushed = ShortArray(0)
        while (tail.isNotEmpty()) {
            // At 8000 the block is 80 samples, otherwise 160. With 30 samples left at 8000, 50
            // zeros are appended before the call.
            val blockSize = if (sampleRate == 8000) 80 else 160
            if (blockSize > tail.size) {
                tail = ArrayUtils.concat(tail, ShortArray(blockSize - tail.size))
            }
            val out = applyGain(agcHandle, sampleRate, tail, levelBuffer)
                ?: break
            if (out.isEmpty()) {
                break
            }
            flushed = ArrayUtils.concat(flushed, out)
            tail = ArrayUtils.slice(tail, out.size, tail.size - out.size) ?: ShortArray(0)
        }
        if (agcHandle != 0L) {
            destroyAgc(agcHandle)
            agcHandle = 0
        }
        return flushed
    }
}
