package app.buttons2

import app.buttons.TalkMode

/**
 * BluetoothButton for SPP devices whose name starts with "APTT".
 */
class AptTalkButton(id: String, name: String, mode: TalkMode, handleInBackground: Boolean) :
    BluetoothButton(id, name, mode, handleInBackground)
