/*
 * Declares lifecycle calls for watching hardware key events and delivering them to an owner's
 * listener.
 */
package privaren

import android.content.Context
import android.view.KeyEvent

interface HardwareKeyMonitor {

    fun activate()

    fun deactivate()

    fun startListening(ownerContext: Context, ownerListener: (KeyEvent) -> Unit)

    fun stop()

    fun refresh()

}
