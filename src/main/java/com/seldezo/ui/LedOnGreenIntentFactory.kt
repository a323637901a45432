/*
 * Builds a led.on intent whose colour extra carries the value named green.
 */
package com.seldezo.ui

import android.content.Intent

internal object LedOnGreenIntentFactory {
    fun get(): Intent {
        val intent = Intent("com.seldezo.intent.led.on")
        intent.putExtra("com.seldezo.extra.color", 4278255360L)
        return intent
    }
}
