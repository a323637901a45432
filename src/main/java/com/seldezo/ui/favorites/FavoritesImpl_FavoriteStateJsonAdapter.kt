/*
 * Converts FavoritesImpl.FavoriteState to and from JSON with "timeStamp", "channels" and "users",
 * and both lists share one List<FavoritesImpl.SeldezoFavorite> adapter. Every key is optional when
 * reading. fromJson records in a bit mask which keys arrived, and if any is missing it calls the
 * class's synthetic default-arguments constructor through reflection so that Kotlin fills in the
 * declared defaults. That constructor is looked up on first need and cached in constructorRef.
 */
package com.seldezo.ui.favorites

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class FavoritesImpl_FavoriteStateJsonAdapter(moshi: Moshi): JsonAdapter<FavoritesImpl.FavoriteState>() {
    private val options: JsonReader.Options = JsonReader.Options.of("timeStamp", "channels", "users")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType!!, emptySet(), "timeStamp")

    private val listOfSeldezoFavoriteAdapter: JsonAdapter<List<FavoritesImpl.SeldezoFavorite>> = moshi.adapter(Types.newParameterizedType(List::class.java, FavoritesImpl.SeldezoFavorite::class.java), emptySet(), "channels")

    /**
     * Volatile so that a constructor stored by one thread is visible to others; concurrent first
     * reads may each look it up and store it.
     */
    @Volatile
    private var constructorRef: Constructor<FavoritesImpl.FavoriteState>? = null

    override fun toString(): String = "GeneratedJsonAdapter(FavoritesImpl.FavoriteState)"

    override fun fromJson(reader: JsonReader): FavoritesImpl.FavoriteState {
        var timeStamp: Long? = 0L
        var channels: List<FavoritesImpl.SeldezoFavorite>? = null
        var users: List<FavoritesImpl.SeldezoFavorite>? = null

        reader.beginObject()
        // All bits start set, and reading timeStamp, channels and users clears bit 0, 1 and 2
        // respectively, since and-ing with -2, -3 and -5 clears exactly one bit each.
        var mask = -1
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    timeStamp = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("timeStamp", "timeStamp", reader)
                    mask = mask and -2
                }
                1 -> {
                    channels = listOfSeldezoFavoriteAdapter.fromJson(reader) ?: throw Util.unexpectedNull("channels", "channels", reader)
                    mask = mask and -3
                }
                2 -> {
                    users = listOfSeldezoFavoriteAdapter.fromJson(reader) ?: throw Util.unexpectedNull("users", "users", reader)
                    mask = mask and -5
                }
                -1 -> { // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                
            }
        }
        reader.endObject()
        // -8 is -1 with the low three bits cleared, meaning every key was present, so the plain
        // constructor is used. For example, reading only timeStamp and users gives -1 and -2 and
        // -5 = -6, which takes the reflective branch.
        if (mask == -8) {
            return FavoritesImpl.FavoriteState(
                timeStamp = timeStamp!!,
                channels = channels!!,
                users = users!!
            )
        } else {
            val localConstructor: Constructor<FavoritesImpl.FavoriteState> = constructorRef ?: FavoritesImpl.FavoriteState::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType, MutableList::class.java, MutableList::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this@FavoritesImpl_FavoriteStateJsonAdapter.constructorRef = it
            }
            // Bits still set in mask tell the constructor to replace the placeholder 0L or null
            // arguments with the declared defaults, and the trailing null fills the marker
            // parameter.
            return localConstructor.newInstance(timeStamp, channels, users, mask, null)
        }
    }

    override fun toJson(writer: JsonWriter, backend: FavoritesImpl.FavoriteState?): Unit {
        if (backend == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("timeStamp")
        longAdapter.toJson(writer, backend.timeStamp)
        writer.name("channels")
        listOfSeldezoFavoriteAdapter.toJson(writer, backend.channels)
        writer.name("users")
        listOfSeldezoFavoriteAdapter.toJson(writer, backend.users)
        writer.endObject()
    }
}
