package com.seldezo.client.core

import com.squareup.moshi.JsonClass

/**
 * The server command that adds an entry to a list: {command, id (the list), data {name, channel}}.
 */
class NetworkFavoriteAdd {
    @JsonClass(generateAdapter = true)
    data class ListCommand(val command: String, val id: String, val data: SeldezoThing)

    @JsonClass(generateAdapter = true)
    data class SeldezoThing(val name: String, val channel: Boolean?)
}
