/*
 * Describes gain-control parameters. AgcConfigBase fixes targetDb at -1 for every subclass.
 */
package com.seldezo.platform.audio

interface AgcConfig {
    val sampleRate: Int
    val mode: Int
    val maxGain: Int
    val targetDb: Int

    abstract class AgcConfigBase : AgcConfig {

        final override val targetDb: Int get() = -1
    }
}
