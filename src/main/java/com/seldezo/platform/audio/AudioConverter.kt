/*
 * Wraps a native sample-rate converter known by an int handle. convert sends only non-empty arrays
 * to the native process call and returns null or empty input unchanged.
 */
package com.seldezo.platform.audio

class AudioConverter(sampleRateIn: Int, sampleRateOut: Int) {
    /**
     * The native instance is created when the object is built. Within this class, only release
     * frees it.
     */
    private var handle = newInstance(sampleRateIn, sampleRateOut)

    fun release() {
        deleteInstance(handle)
        handle = 0
    }

    fun convert(samples: ShortArray?): ShortArray? {
        return if (samples != null && samples.size != 0) {
            process(handle, samples)
        } else {
            samples
        }
    }

    private external fun newInstance(sampleRateIn: Int, sampleRateOut: Int): Int

    private external fun deleteInstance(id: Int): Int

    private external fun process(id: Int, samples: ShortArray): ShortArray?
}
