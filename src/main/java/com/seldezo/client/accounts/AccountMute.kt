package com.seldezo.client.accounts

import com.squareup.moshi.Json

/**
 * Both fields are non-null with no default, so parsing fails when "n" or "t" is missing.
 */
data class AccountMute(
    // Muted name.
    @Json(name = "n")
    var name: String,
    // Muted type.
    @Json(name = "t")
    var type: Int
)
