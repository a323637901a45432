package com.seldezo.client.accounts

import com.squareup.moshi.Json

/**
 * Short JSON keys. Every field stays null when its key is absent, so a missing value is distinct
 * from 0.
 */
data class AccountContact(
    // User features that have been disabled.
    @Json(name = "df")
    var disabledFeatures: Long? = null,
    // User features.
    @Json(name = "f")
    var features: Long? = null,
    // User images.
    @Json(name = "i")
    var images: Int? = null,
    // User name.
    @Json(name = "n")
    var name: String? = null,
    // User type.
    @Json(name = "t")
    var type: Int? = null
)
