/*
 * Contract for a named-entry settings store: load and update take a progress listener and an
 * action, save reports progress, and reads supply a default value.
 */
package app.account

import app.chat.ProgressListener
import app.settings2.Action
import app.settings2.ValueMap

interface EntryStore {
    fun load(progressListener: ProgressListener<Any>, action: Action)

    fun save(progressListener: ProgressListener<Any>)

    operator fun <T> get(entryName: String, defaultValue: T): T?

    fun remove(str: String)

    fun update(progressListener: ProgressListener<Any>, action: Action)

    val values: ValueMap

    operator fun contains(entryName: String): Boolean
}
