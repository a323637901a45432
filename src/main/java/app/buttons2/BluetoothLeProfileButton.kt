/*
 * Holds one table entry: the report bit mask, the button kind it raises, and the index sent with
 * it.
 */
package app.buttons2

import app.buttons.ButtonKind

data class BluetoothLeProfileButton(
    val mask: Int,
    val subtyle: ButtonKind,
    val index: Int,
)
