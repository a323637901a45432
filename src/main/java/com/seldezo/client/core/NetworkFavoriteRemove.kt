package com.seldezo.client.core

import com.squareup.moshi.JsonClass

/**
 * The server command that removes entries from a list: {command, id (the list), items (entry ids)}.
 */
class NetworkFavoriteRemove {
    @JsonClass(generateAdapter = true)
    data class ListRemoveCommand(val command: String, val id: String, val items: List<String>)
}
