/*
 * Small helpers for reading a binder wrapper from a parcel, pairing names with list items,
 * lowercasing, filling a map and logging joined text.
 */
package app.chat

import android.os.IBinder
import android.os.Parcel
import app.ui.Logger
import com.google.android.gms.dynamic.IObjectWrapper
import java.util.HashMap
import java.util.Locale

fun readWrapper(parcel: Parcel): IObjectWrapper? {
    val binder: IBinder = parcel.readStrongBinder()
    val wrapper = IObjectWrapper.Stub.asInterface(binder)
    // The parcel is recycled here, so callers must not read from it again after this call.
    parcel.recycle()
    return wrapper
}

fun createEntry(integer: Int?, s: String): Pair<String, ContactListItem> {
    return Pair(s, ContactListItem(integer))
}

fun toLowerCaseIn(locale: Locale, tag: String, value: String, targetLocale: Locale, tag2: String): String {
    // Only value and targetLocale affect the result.
    return value.lowercase(targetLocale)
}

fun putPair(key1: Int, map: HashMap<Int, String>, value1: String, key2: Int, value2: String) {
    map[key1] = value1
    map[key2] = value2
}

fun writeText(part1: String, part2: String, part3: String, logger: Logger) {
    val message = part1 + part2 + part3
    logger.warn(message)
}
