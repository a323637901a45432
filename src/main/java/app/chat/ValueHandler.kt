/*
 * Callback interface that receives one Location2 value to handle.
 */
package app.chat

import app.location2.Location2

interface ValueHandler {
    fun handle(location: Location2)
}
