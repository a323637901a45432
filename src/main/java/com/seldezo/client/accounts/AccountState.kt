package com.seldezo.client.accounts

import com.squareup.moshi.Json

data class AccountState(
    // Server config variables.
    var config: Map<String, Any> = HashMap(),
    // Enabled features for the account.
    @Json(name = "f")
    var enabledFeatures: Long = 0,
    // Disabled features for the account.
    @Json(name = "foff")
    var disabledFeatures: Long = 0,
    // Max packet size.
    @Json(name = "mps")
    var maxPacketSize: Int = 262144,
    // Contacts on the account.
    var contacts: List<AccountContact>? = null,
    // Offline messages on the account.
    var offlineMessages: List<AccountOfflineMessage>? = null,
    // List of channels available to the user.
    var channels: List<AccountChannel>? = null,
    // List of ad-hoc channels available to the user.
    var adhocs: List<Any>? = null,
    // Default contact.
    var defaultContact: String? = null,
    // Muted channels and people.
    var muted: List<AccountMute>? = null,
    // People muted on channels.
    var mutedUsers: List<String>? = null,
    // Channel volume gains.
    var gains: Map<String, Any>? = null,
    // Recent channel searches.
    var recentChannelSearches: List<String>? = null,
    // Login servers list.
    var loginServers: List<String>? = null
)
