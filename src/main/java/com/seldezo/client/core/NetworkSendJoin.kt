package com.seldezo.client.core

import com.squareup.moshi.JsonClass

/**
 * The server command that joins a channel by name, {command, name}, and its answer {status}.
 */
class NetworkSendJoin {
    @JsonClass(generateAdapter = true)
    data class SendJoinCommand(val command: String, val name: String)

    @JsonClass(generateAdapter = true)
    data class SendJoinResult(val status: String?)
}
