/*
 * Event with code 6 whose mutable JVM fields hold JSON payloads, flags and times; the no-argument
 * constructor sets them to null, false and zero.
 */
package app.request

import events.Event
import org.json.JSONArray
import org.json.JSONObject

class DataEvent(@JvmField var json: JSONObject?, @JvmField var metadata: JSONObject?, @JvmField var items: JSONArray?, @JvmField var visible: Boolean, @JvmField var enabled: Boolean, @JvmField var timestamp: Long, @JvmField var expires: Long) : Event(6) {
    constructor() : this(null, null, null, false, false, 0, 0)
}
