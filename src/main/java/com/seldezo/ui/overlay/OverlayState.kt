/*
 * Moshi-serializable list of saved overlay windows, stored as JSON.
 */
package com.seldezo.ui.overlay

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class OverlayState (
    val overlays: List<OverlayPersist>? = null
)
