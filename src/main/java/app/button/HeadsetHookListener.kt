/*
 * Callbacks for the headset hook going down, coming up, and resetting.
 */
package app.button

import app.chat.ContactBase

interface HeadsetHookListener {
    fun onHeadsetDown(headset: ContactBase)

    fun onHeadsetUp(headset: ContactBase)

    fun reset()
}
