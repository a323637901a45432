package com.seldezo.client.accounts

import com.squareup.moshi.Json

/**
 * Short JSON keys. Each field stays null when its key is absent from the message.
 */
data class AccountOfflineMessage(
    // Message type.
    @Json(name = "t")
    var type: Int? = null,
    // Message timestamp.
    @Json(name = "ts")
    var ts: Long? = null,
    // Message channel/participant connected flag.
    @Json(name = "c")
    var connected: Boolean? = null,
    // Message channel/participant name.
    @Json(name = "n")
    var name: String? = null
)
