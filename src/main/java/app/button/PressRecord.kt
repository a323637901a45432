package app.button

import app.buttons.KeyResult

/**
 * action and keyCode use KeyEvent constants. result records whether the key was handled.
 */
interface PressRecord {
    val action: Int
    val result: KeyResult
    val keyCode: Int
}
