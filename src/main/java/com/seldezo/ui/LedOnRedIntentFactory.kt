/*
 * Builds a led.on intent whose colour extra carries the value named red.
 */
package com.seldezo.ui

import android.content.Intent

internal object LedOnRedIntentFactory {
    fun get(): Intent {
        val intent = Intent("com.seldezo.intent.led.on")
        intent.putExtra("com.seldezo.extra.color", 4294901760L)
        return intent
    }
}
