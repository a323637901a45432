/*
 * A mutable AgcConfig whose setters overwrite what the properties return. It starts at sample rate
 * 8000, mode 2, maxGain -1 and targetDb 60. It implements AgcConfig directly rather than
 * AgcConfigBase, so targetDb can be changed here.
 */
package com.seldezo.platform.audio

class AgcSettings : AgcConfig {
    private var sampleRateValue = 8000
    private var modeValue = 2
    private var maxGainValue = -1
    private var targetDbValue = 60

    override val sampleRate: Int get() = sampleRateValue
    override val mode: Int get() = modeValue
    override val maxGain: Int get() = maxGainValue
    override val targetDb: Int get() = targetDbValue

    /**
     * No setter checks ranges; any Int is stored as given.
     */
    fun setMaxGain(value: Int) {
        maxGainValue = value
    }

    fun setTargetDb(value: Int) {
        targetDbValue = value
    }

    fun setMode(value: Int) {
        modeValue = value
    }

    fun setSampleRate(value: Int) {
        sampleRateValue = value
    }
}
