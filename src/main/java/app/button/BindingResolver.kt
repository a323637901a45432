/*
 * Resolves the ConnectionTarget bound to a button at an index; resolveBinding also reports,
 * through BindingResult, whether the press was consumed.
 */
package app.button

import app.chat.ContactBase
import app.core2.ConnectionTarget

interface BindingResolver {
    fun getBinding(button: ContactBase, index: Int): ConnectionTarget

    fun resolveBinding(button: ContactBase, shouldAct: Boolean, index: Int): BindingResult

    fun getBindingAndAct(
        button: ContactBase,
        index: Int,
        shouldAct: Boolean
    ): ConnectionTarget

    class BindingResult(
        val binding: ConnectionTarget,
        val isConsumed: Boolean
    )
}
