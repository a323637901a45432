package com.seldezo.client.accounts

import com.squareup.moshi.Json

/**
 * Short JSON keys. A missing key leaves its field null.
 */
data class AccountChannel(
    // Channel name.
    @Json(name = "n")
    var name: String? = null,
    // Channel connected flag.
    @Json(name = "c")
    var connected: Boolean? = null
)
